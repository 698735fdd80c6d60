// Stand-in for the Gamebase SDK (which can't be had): the result callback without data.
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

fun interface GamebaseCallback {
    fun onCallback(exception: GamebaseException?)
}

fun interface GamebaseDataCallback<T> {
    fun onCallback(data: T?, exception: GamebaseException?)
}
