// Stand-in for the Gamebase SDK (which can't be had): changes of the system info (the store code).
package com.pridalio.android.gamebase.internal.listeners

interface GamebaseSystemInfoListener {
    fun <T> onChanged(event: T)
}

class GamebaseSystemInfoStoreCodeChangedResult(val oldStoreCode: String, val newStoreCode: String)
