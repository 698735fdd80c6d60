// Stand-in for the Gamebase SDK (which can't be had): the game's data of its user, sent with purchases.
package com.pridalio.android.gamebase.analytics

/** The user's data in the game, such as level and channel. */
class GameUserData(private val values: Map<String, Any?>) {
    fun toMap(): Map<String, Any?> = values
}

/** Holds the game user data that the game sets; nothing here sets any, so purchases go without it. */
class GameUserDataManager {
    fun getGameUserData(): GameUserData? = null
}
