// Stand-in for the Gamebase SDK (which can't be had): the SDK's logger, on android.util.Log.
package com.pridalio.android.gamebase.base.log

import android.util.Log

object Logger {
    @JvmStatic fun v(tag: String, message: String) { Log.v(tag, message) }
    @JvmStatic fun d(tag: String, message: String) { Log.d(tag, message) }
    @JvmStatic fun i(tag: String, message: String) { Log.i(tag, message) }
    @JvmStatic fun w(tag: String, message: String) { Log.w(tag, message) }
    @JvmStatic fun e(tag: String, message: String) { Log.e(tag, message) }
}
