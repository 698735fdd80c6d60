// Stand-in for the Gamebase SDK (which can't be had): the SDK's state: settings, launching, session, server channel, IAP.
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.pridalio.android.gamebase.analytics.GameUserDataManager
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.callback.deliverCallback
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.server.GamebaseServer
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap
import org.json.JSONObject

/**
 * The one SDK instance (an app run): it owns the server stand-in, loaded from its data file, and the
 * channel to it. The session's user lives here; its provider and access token are kept in
 * SharedPreferences, so a later run can log in again with them.
 */
class GamebaseCore private constructor() {
    internal val data = GamebaseServer.loadData()
    private val webSocket = GamebaseWebSocket(GamebaseServer(data))
    private var toastIap: GamebaseToastIap? = null
    private val gameUserDataManager = GameUserDataManager()
    internal val systemInfo = GamebaseSystemInfo()
    internal var configuration: GamebaseConfiguration? = null
    internal var launchingInfo: LaunchingInfo? = null
    internal var debugMode = false

    /** The logged-in user, with the IdP's user id and profile (the profile only after an IdP login). */
    internal var authToken: AuthToken? = null
    internal var idpUserId: String? = null
    internal var profile: AuthProviderProfile? = null

    internal val prefs: SharedPreferences?
        get() = systemInfo.context?.getSharedPreferences("gamebase", Context.MODE_PRIVATE)

    internal fun getToastIap(): GamebaseToastIap? = toastIap

    fun getGameUserDataManager(): GameUserDataManager? = gameUserDataManager

    /** Sends api to the server; the answer (or its error) comes to onMain on the main thread. */
    internal fun call(api: String, parameters: JSONObject, onMain: GamebaseDataCallback<JSONObject>) {
        webSocket.request(ServerCall(api, parameters)) { answer, e -> deliverCallback(onMain, answer, e) }
    }

    /** Creates the purchase module on the first launching, and tells it of each launching info. */
    internal fun onLaunched(activity: Activity, info: LaunchingInfo, storeCode: String) {
        val iap = toastIap ?: GamebaseToastIap(
            activity,
            webSocket,
            GamebaseToastIapConfiguration(activity, info.iap.appKey, storeCode, info.iap.zoneType, info.iap.sandbox, info.iap.storeIdMap),
        ).also {
            toastIap = it
            systemInfo.addListener(it)
        }
        launchingInfo = info
        iap.onLaunchingInfoUpdate(info)
    }

    private class ServerCall(api: String, parameters: JSONObject) : GamebaseRequest<JSONObject>(api, parameters) {
        override fun parse(response: String) = JSONObject(response)
    }

    companion object {
        private var instance: GamebaseCore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): GamebaseCore = instance ?: GamebaseCore().also { instance = it }
    }
}
