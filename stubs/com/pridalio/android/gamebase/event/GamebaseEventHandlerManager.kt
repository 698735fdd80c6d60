// Stand-in for the Gamebase SDK (which can't be had): hands SDK events to the game's event handlers.
package com.pridalio.android.gamebase.event

import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import java.util.concurrent.CopyOnWriteArraySet

fun interface GamebaseEventHandler {
    fun onReceive(message: GamebaseEventMessage)
}

object GamebaseEventHandlerManager {
    private val handlers = CopyOnWriteArraySet<GamebaseEventHandler>()

    @JvmStatic
    fun addEventHandler(handler: GamebaseEventHandler) {
        handlers.add(handler)
    }

    @JvmStatic
    fun sendEvent(message: GamebaseEventMessage) {
        Logger.d("GamebaseEventHandlerManager", "sendEvent($message)")
        handlers.forEach { it.onReceive(message) }
    }
}
