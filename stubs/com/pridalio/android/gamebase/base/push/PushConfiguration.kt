// Stand-in for the Gamebase SDK (which can't be had): the user's push settings.
package com.pridalio.android.gamebase.base.push

import com.pridalio.android.gamebase.base.ValueObject

data class PushConfiguration(val pushEnabled: Boolean = false, val adAgreement: Boolean = false) : ValueObject() {
    class Builder internal constructor(private var configuration: PushConfiguration) {
        fun enablePush(enable: Boolean) = apply { configuration = configuration.copy(pushEnabled = enable) }
        fun enableAdAgreement(enable: Boolean) = apply { configuration = configuration.copy(adAgreement = enable) }
        fun build() = configuration
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder(PushConfiguration())
    }
}
