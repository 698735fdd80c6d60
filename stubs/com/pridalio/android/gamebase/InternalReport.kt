// Stand-in for the Gamebase SDK (which can't be had): the SDK's internal reports, written to the log.
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import org.json.JSONObject

private const val REPORT_TAG = "GamebaseInternalReport"

fun reportInternal(name: String, message: String?, exception: GamebaseException? = null) {
    Logger.w(REPORT_TAG, "$name : $message ${exception?.toJsonString() ?: ""}")
}

fun reportInternalError(name: String, message: String?, exception: GamebaseException? = null) {
    Logger.e(REPORT_TAG, "$name : $message ${exception?.toJsonString() ?: ""}")
}

/** Records the IAP initialization outcome: the app key, the settings and what went wrong (null: nothing). */
class InternalReport {
    fun record(appKey: String?, settings: JSONObject?, message: String?) {
        Logger.d(REPORT_TAG, "IAP init : appKey=$appKey, settings=$settings, message=$message")
    }
}

class GamebaseRegistry private constructor() {
    val internalReport: InternalReport? = InternalReport()

    companion object {
        private val INSTANCE = GamebaseRegistry()

        @JvmStatic
        fun getInstance(): GamebaseRegistry = INSTANCE
    }
}
