// Stand-in for the Gamebase SDK (which can't be had): the game's data of its user, sent with purchases.
package com.pridalio.android.gamebase.analytics

/** The user's level, channel and character in the game. */
class GameUserData(val userLevel: Int, val channel: String?, val characterId: String?) {
    fun toMap(): Map<String, Any?> = mapOf("userLevel" to userLevel, "channel" to channel, "characterId" to characterId)
}

/** Keeps the game user data that the game set (none until it does). */
class GameUserDataManager {
    private var gameUserData: GameUserData? = null

    fun getGameUserData(): GameUserData? = gameUserData

    fun setGameUserData(gameUserData: GameUserData) {
        this.gameUserData = gameUserData
    }
}
