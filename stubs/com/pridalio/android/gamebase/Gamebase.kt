// Stand-in for the Gamebase SDK (which can't be had): its entry points: launching, login, push, purchases, web pages.
package com.pridalio.android.gamebase

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import com.pridalio.android.gamebase.auth.IdpSignIn
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.callback.deliverCallback
import com.pridalio.android.gamebase.contact.ContactConfiguration
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.webview.GamebaseWebViewDialog
import java.util.Locale
import org.json.JSONObject

/** The SDK's API. Every result comes to its callback on the main thread. */
object Gamebase {
    private const val DOMAIN = "com.pridalio.android.gamebase.Gamebase"
    private const val PROVIDER = "lastLoggedInProvider"
    private const val TOKEN = "accessToken"
    private val core get() = GamebaseCore.getInstance()

    @JvmStatic
    fun setDebugMode(debugMode: Boolean) {
        core.debugMode = debugMode
    }

    @JvmStatic
    fun getSDKVersion() = "2.40.0"

    @JvmStatic
    fun isSuccess(exception: GamebaseException?) = exception == null

    @JvmStatic
    fun getDisplayLanguageCode(): String = core.configuration?.displayLanguageCode ?: Locale.getDefault().language

    @JvmStatic
    fun getCountryCodeOfDevice() = core.systemInfo.countryCodeOfDevice

    @JvmStatic
    fun getUserID() = core.authToken?.userId

    /** The kept access token of the last login (null after logout or withdraw). */
    @JvmStatic
    fun getAccessToken() = core.prefs?.getString(TOKEN, null)

    @JvmStatic
    fun getLastLoggedInProvider() = core.prefs?.getString(PROVIDER, null)

    @JvmStatic
    fun getAuthProviderUserID(providerName: String) = core.idpUserId.takeIf { isSessionOf(providerName) }

    @JvmStatic
    fun getAuthProviderProfile(providerName: String) = core.profile.takeIf { isSessionOf(providerName) }

    private fun isSessionOf(providerName: String) = core.authToken != null && providerName == getLastLoggedInProvider()

    /**
     * Fetches the launching info of the configured project id, app version and store code. On a
     * launching success the purchase module is made (once) and told of the info; a status that is not
     * playable (200 to 205) shows its message when the launching-status popup is enabled.
     */
    @JvmStatic
    fun initialize(activity: Activity, configuration: GamebaseConfiguration, callback: GamebaseDataCallback<LaunchingInfo>) {
        val core = core
        core.configuration = configuration
        core.systemInfo.also {
            it.context = activity.applicationContext
            it.appId = configuration.appId
            it.appVersion = configuration.appVersion
            it.storeCode = configuration.storeCode
        }
        val parameters = JSONObject().put("projectId", configuration.appId)
            .put("appVersion", configuration.appVersion).put("storeCode", configuration.storeCode)
        core.call("launching.getLaunching", parameters) { answer, e ->
            if (e != null) return@call callback.onCallback(null, e)
            val info = ValueObject.fromJson(answer!!.getJSONObject("launching").toString(), LaunchingInfo::class.java)
            core.onLaunched(activity, info, configuration.storeCode)
            if (info.status.code !in 200..205 && configuration.popupEnabled && configuration.launchingStatusPopupEnabled) {
                showAlert(activity, info.status.message)
            }
            callback.onCallback(info, null)
        }
    }

    /** Signs in with the provider's IdP, then the server logs its account in (additionalInfo is not used). */
    @JvmStatic
    fun login(activity: Activity, providerName: String, additionalInfo: Map<String, Any>?, callback: GamebaseDataCallback<AuthToken>) {
        val account = IdpSignIn(core.data.getJSONObject("accounts")).signIn(activity, providerName)
        val parameters = JSONObject().put("provider", providerName).put("idpUserId", account?.optString("id"))
        core.call("auth.idpLogin", parameters) { answer, e -> onLogin(activity, providerName, account, answer, e, callback) }
    }

    /** Logs in again with the kept provider and access token, without the IdP. */
    @JvmStatic
    fun loginForLastLoggedInProvider(activity: Activity, callback: GamebaseDataCallback<AuthToken>) {
        val provider = getLastLoggedInProvider()
        val token = getAccessToken()
        if (provider == null || token == null) {
            return deliverCallback(callback, null, GamebaseException(DOMAIN, 3103, "No kept login to log in again with."))
        }
        val parameters = JSONObject().put("provider", provider).put("accessToken", token)
        core.call("auth.tokenLogin", parameters) { answer, e -> onLogin(activity, provider, null, answer, e, callback) }
    }

    /** Starts the session that the server's answer gives and keeps its provider and token; a ban shows when enabled. */
    private fun onLogin(
        activity: Activity,
        provider: String,
        account: JSONObject?,
        answer: JSONObject?,
        e: GamebaseException?,
        callback: GamebaseDataCallback<AuthToken>,
    ) {
        if (e != null) {
            val configuration = core.configuration
            if (e.code == 7 && configuration != null && configuration.popupEnabled && configuration.banPopupEnabled) {
                showAlert(activity, e.detailMessage)
            }
            return callback.onCallback(null, e)
        }
        val member = answer!!.getJSONObject("member")
        val token = AuthToken(member.getString("userId"), member.getString("accessToken"))
        core.authToken = token
        core.idpUserId = member.getString("idpUserId")
        core.profile = account?.let { a -> AuthProviderProfile(a.keys().asSequence().associateWith { a.get(it) }) }
        core.prefs!!.edit().putString(PROVIDER, provider).putString(TOKEN, token.accessToken).apply()
        callback.onCallback(token, null)
    }

    @JvmStatic
    fun logout(activity: Activity, callback: GamebaseCallback) = endSession("auth.logout", callback)

    /** The server forgets the user; the session ends as with logout. */
    @JvmStatic
    fun withdraw(activity: Activity, callback: GamebaseCallback) = endSession("auth.withdraw", callback)

    private fun endSession(api: String, callback: GamebaseCallback) {
        val token = core.authToken ?: return deliverCallback(callback, GamebaseError.newError(DOMAIN, 2))
        core.call(api, JSONObject().put("accessToken", token.accessToken)) { _, e ->
            if (e == null) {
                core.authToken = null
                core.prefs!!.edit().remove(PROVIDER).remove(TOKEN).apply()
            }
            callback.onCallback(e)
        }
    }

    private fun showAlert(activity: Activity, message: String?) {
        AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    /** The purchase module that initialize made; before it, every call gets the not-initialized error (1). */
    object Purchase {
        private fun <T> iap(callback: GamebaseDataCallback<T>) =
            core.getToastIap().also { if (it == null) deliverCallback(callback, null, GamebaseError.newError(DOMAIN, 1)) }

        @JvmStatic
        fun requestPurchase(activity: Activity, gamebaseProductId: String, payload: String?, callback: GamebaseDataCallback<PurchasableReceipt>) {
            iap(callback)?.requestPurchase(activity, gamebaseProductId, payload, callback)
        }

        @JvmStatic
        fun requestItemListPurchasable(activity: Activity, callback: GamebaseDataCallback<List<PurchasableItem>>) {
            iap(callback)?.requestItemListPurchasable(activity, callback)
        }

        @JvmStatic
        fun requestItemListOfNotConsumed(activity: Activity, callback: GamebaseDataCallback<List<PurchasableReceipt>>) {
            iap(callback)?.requestItemListOfNotConsumed(activity, callback)
        }

        @JvmStatic
        fun requestActivatedPurchases(activity: Activity, callback: GamebaseDataCallback<List<PurchasableReceipt>>) {
            iap(callback)?.requestActivatedPurchases(activity, callback)
        }
    }

    object Push {
        /** The kept options, or the defaults when none are kept. */
        @JvmStatic
        fun getNotificationOptions(activity: Activity): GamebaseNotificationOptions =
            core.prefs?.getString("notificationOptions", null)
                ?.let { ValueObject.fromJson(it, GamebaseNotificationOptions::class.java) } ?: GamebaseNotificationOptions()

        /** Keeps the options and registers the logged-in user's push settings with the server. */
        @JvmStatic
        fun registerPush(
            activity: Activity,
            configuration: PushConfiguration,
            options: GamebaseNotificationOptions,
            callback: GamebaseCallback,
        ) {
            val token = core.authToken ?: return deliverCallback(callback, GamebaseError.newError(DOMAIN, 2))
            core.prefs!!.edit().putString("notificationOptions", options.toJsonString()).apply()
            val parameters = JSONObject(configuration.toJsonString())
                .put("options", JSONObject(options.toJsonString())).put("accessToken", token.accessToken)
            core.call("push.register", parameters) { _, e -> callback.onCallback(e) }
        }
    }

    object WebView {
        @JvmStatic
        fun showWebView(activity: Activity, url: String) {
            GamebaseWebViewDialog(activity).show(url)
        }
    }

    object Terms {
        /** Shows the server's terms; the callback gets them once they show (no agreement step). */
        @JvmStatic
        fun showTermsView(activity: Activity, callback: GamebaseDataCallback<GamebaseDataContainer>) {
            core.call("terms.get", JSONObject()) { answer, e ->
                if (e != null) return@call callback.onCallback(null, e)
                val terms = answer!!.getJSONObject("terms")
                GamebaseWebViewDialog(activity).show(terms.getString("url"))
                callback.onCallback(GamebaseDataContainer(terms.toString()), null)
            }
        }
    }

    object ImageNotice {
        /**
         * Shows the server's image notices, each a link of its click scheme. A followed link that is
         * not http(s) goes to eventCallback; closeCallback runs when the notices close, at once when
         * there are none.
         */
        @JvmStatic
        fun showImageNotices(
            activity: Activity,
            configuration: ImageNoticeConfiguration,
            closeCallback: GamebaseCallback?,
            eventCallback: GamebaseDataCallback<String>?,
        ) {
            core.call("imageNotice.list", JSONObject()) { answer, e ->
                val notices = answer?.getJSONArray("imageNotices")
                if (notices == null || notices.length() == 0) {
                    closeCallback?.onCallback(e)
                    return@call
                }
                val html = (0 until notices.length()).joinToString("") {
                    val notice = notices.getJSONObject(it)
                    "<a href=\"${notice.getString("clickScheme")}\"><img src=\"${notice.getString("imageUrl")}\"></a>"
                }
                GamebaseWebViewDialog(activity, { eventCallback?.onCallback(it, null) }, { closeCallback?.onCallback(null) }).apply {
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                    show()
                }
            }
        }
    }

    object Contact {
        /** The customer-centre page of the launching info, with the user id and user name as query values. */
        @JvmStatic
        fun requestContactURL(configuration: ContactConfiguration, callback: GamebaseDataCallback<String>) {
            val url = core.launchingInfo?.customerCenterUrl
                ?: return deliverCallback(callback, null, GamebaseError.newError(DOMAIN, 1))
            val builder = Uri.parse(url).buildUpon()
            getUserID()?.let { builder.appendQueryParameter("userId", it) }
            configuration.userName?.let { builder.appendQueryParameter("userName", it) }
            deliverCallback(callback, builder.build().toString(), null)
        }

        /** Opens the customer-centre page in the web view; the callback runs when it closes. */
        @JvmStatic
        fun openContact(activity: Activity, configuration: ContactConfiguration, callback: GamebaseCallback) {
            requestContactURL(configuration) { url, e ->
                if (e != null) callback.onCallback(e) else GamebaseWebViewDialog(activity, null) { callback.onCallback(null) }.show(url!!)
            }
        }
    }
}
