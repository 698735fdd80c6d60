// Stand-in for the Gamebase SDK (which can't be had): the update that an unregistered app version needs.
package com.pridalio.android.gamebase.error.data

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject

class UpdateInfo(val installUrl: String, val message: String?) : ValueObject() {
    companion object {
        /** The update that an unregistered-version error (2004) carries; null for any other error. */
        @JvmStatic
        fun from(exception: GamebaseException?): UpdateInfo? =
            exception?.extras?.takeIf { exception.code == 2004 }?.let { fromJson(it.toString(), UpdateInfo::class.java) }
    }
}
