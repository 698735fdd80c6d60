// Stand-in for the Gamebase SDK (which can't be had): hands results to the caller on the main thread.
package com.pridalio.android.gamebase.callback

import android.os.Handler
import android.os.Looper
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

fun <T> deliverCallback(callback: GamebaseDataCallback<T>?, data: T?, exception: GamebaseException?) {
    if (callback == null) return
    mainHandler.post { callback.onCallback(data, exception) }
}

fun deliverCallback(callback: GamebaseCallback?, exception: GamebaseException?) {
    if (callback == null) return
    mainHandler.post { callback.onCallback(exception) }
}
