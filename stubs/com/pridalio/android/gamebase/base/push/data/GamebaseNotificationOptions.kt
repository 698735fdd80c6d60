// Stand-in for the Gamebase SDK (which can't be had): how push notifications show on the device.
package com.pridalio.android.gamebase.base.push.data

import com.pridalio.android.gamebase.base.ValueObject

data class GamebaseNotificationOptions(
    val foregroundEnabled: Boolean = false,
    val badgeEnabled: Boolean = true,
    val soundEnabled: Boolean = true,
    val priority: Int = 0,
) : ValueObject() {
    class Builder internal constructor(private var options: GamebaseNotificationOptions) {
        fun enableForeground(enable: Boolean) = apply { options = options.copy(foregroundEnabled = enable) }
        fun enableBadge(enable: Boolean) = apply { options = options.copy(badgeEnabled = enable) }
        fun setPriority(priority: Int) = apply { options = options.copy(priority = priority) }
        fun build() = options
    }

    companion object {
        /** A builder that starts from options. */
        @JvmStatic
        fun newBuilder(options: GamebaseNotificationOptions) = Builder(options)
    }
}
