// Stand-in for the Gamebase SDK (which can't be had): the settings that the game initializes the SDK with.
package com.pridalio.android.gamebase

data class GamebaseConfiguration(
    val appId: String,
    val appVersion: String,
    val storeCode: String,
    val popupEnabled: Boolean = false,
    val launchingStatusPopupEnabled: Boolean = false,
    val banPopupEnabled: Boolean = false,
    val displayLanguageCode: String? = null,
) {
    class Builder internal constructor(private var configuration: GamebaseConfiguration) {
        fun enablePopup(enable: Boolean) = apply { configuration = configuration.copy(popupEnabled = enable) }
        fun enableLaunchingStatusPopup(enable: Boolean) = apply { configuration = configuration.copy(launchingStatusPopupEnabled = enable) }
        fun enableBanPopup(enable: Boolean) = apply { configuration = configuration.copy(banPopupEnabled = enable) }
        fun setDisplayLanguageCode(code: String) = apply { configuration = configuration.copy(displayLanguageCode = code) }
        fun build() = configuration
    }

    companion object {
        /** appId is the project id of the game in Gamebase. */
        @JvmStatic
        fun newBuilder(appId: String, appVersion: String, storeCode: String) =
            Builder(GamebaseConfiguration(appId, appVersion, storeCode))
    }
}
