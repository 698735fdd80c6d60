/*
 * Drives UnityToAndroid under Robolectric as Unity calls it. The tests check the messages sent to
 * GameManager's PlatformCallBack, along with logs, dialogs, web views and the SDK's user id and
 * token. Each test starts from singletons cleared by TestSupport.reset and a newly launched
 * CustomActivity. send runs each call and settles after it. useData swaps in changed server data
 * through the DATA system property, and tearDown removes that property so no later test inherits
 * it.
 */
package com.dranoto.gyfx

import android.view.ViewGroup
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.server.GamebaseServer
import com.unity3d.player.UnityPlayer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The Gamebase jobs run from Unity's side (launching, login, session, web pages), and the rules under them. */
@RunWith(RobolectricTestRunner::class)
class GamebaseJobsTest {
    private val unity = UnityToAndroid()
    private lateinit var activity: CustomActivity

    @Before
    fun setUp() {
        TestSupport.reset()
        activity = TestSupport.launch()
    }

    @After
    fun tearDown() {
        System.clearProperty(DATA)
    }

    /** Runs the calls one after the other and gives what they sent to PlatformCallBack. */
    private fun send(vararg calls: () -> Any): List<String> {
        UnityPlayer.clearMessages()
        ShadowLog.clear()
        calls.forEach {
            it()
            TestSupport.settle()
        }
        return UnityPlayer.messages.map { it.removePrefix("GameManager|PlatformCallBack|") }
    }

    /** A new app run on the default data as changed by change. */
    private fun useData(change: (JSONObject) -> Unit) {
        System.clearProperty(DATA)
        val file = File.createTempFile("gamebase-server", ".json")
        file.deleteOnExit()
        file.writeText(GamebaseServer.loadData().also(change).toString())
        System.setProperty(DATA, file.path)
        // The reset drops the SDK core and the bridge singleton, so the next Init starts over
        // instead of reusing state built on the earlier data.
        TestSupport.reset()
    }

    /** A login kept from an earlier run. */
    private fun keep(provider: String, token: String) {
        // Unlike apply, commit writes before it returns, so the kept provider and token are in
        // place for the very next Login call.
        activity.getSharedPreferences("gamebase", 0).edit()
            .putString("lastLoggedInProvider", provider).putString("accessToken", token).commit()
    }

    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    private fun webView() =
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Built after the login it checks, so it reads the live user id and token. Code 3 carries the
     * user id as both userid and account, with an empty email.
     */
    private fun loggedIn() = """{"code":"3","userid":"${Gamebase.getUserID()}","email":"",""" +
        """"account":"${Gamebase.getUserID()}","token":"${Gamebase.getAccessToken()}"}"""

    @Test
    fun initSendsLaunchSuccessThenTheCountry() {
        assertEquals(listOf(PLAYABLE, COUNTRY), send({ unity.Init("") }))
    }

    @Test
    fun loginWithGoogleSendsTheUserAndRegistersPush() {
        // Before any login, registering push fails and is only logged. After the Login call below,
        // the log shows push registered.
        send({ unity.Init("") }, { GamebaseSign.getInstance().registerPush() })
        assertTrue(logged("registerPush failed:Not logged in."))

        val sent = send({ unity.Login("1") })
        assertEquals(listOf(loggedIn()), sent)
        assertTrue(logged("google User Id : g-1001"))
        assertTrue(logged("registerPush successs"))
        assertTrue(Gamebase.Push.getNotificationOptions(activity).foregroundEnabled)
    }

    @Test
    fun login0ShowsTheTermsThenFindsNoEarlierLogin() {
        send({ unity.Init("") })
        // With no earlier login, Login("0") shows the terms web view and then answers code 4 with
        // userid 0.
        assertEquals(listOf(NO_SESSION), send({ unity.Login("0") }))
        assertEquals("https://www.example.com/terms", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun logoutEndsTheSession() {
        send({ unity.Init("") }, { unity.Login("1") })
        // After LogOut sends code 7, Login("0") finds no session, so logging out also drops the
        // kept login.
        assertEquals(listOf("""{"code":"7"}""", NO_SESSION), send({ unity.LogOut("") }, { unity.Login("0") }))
        assertNull(Gamebase.getUserID())
    }

    @Test
    fun withdrawMakesTheServerForgetTheUser() {
        send({ unity.Init("") }, { unity.Login("1") })
        val userId = Gamebase.getUserID()
        send({ GamebaseSign.getInstance().withdraw() })
        assertNull(Gamebase.getUserID())
        assertNull(Gamebase.getAccessToken())

        send({ unity.Login("1") })
        assertNotEquals(userId, Gamebase.getUserID())
    }

    @Test
    fun showWebViewLoadsTheUrl() {
        send({ unity.Init("") }, { unity.showWebView("https://www.example.com/event") })
        assertEquals("https://www.example.com/event", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun contactOpensTheCustomerCentreWithTheUserAndName() {
        send({ unity.Init("") }, { unity.Login("1") })
        val url = "https://www.example.com/contact?userId=${Gamebase.getUserID()}&userName=player1"
        send({ unity.requestContactURL("player1") })
        assertEquals(url, shadowOf(webView()).lastLoadedUrl)
        ShadowDialog.getLatestDialog().dismiss()
        send({ unity.openContact("player1") })
        assertEquals(url, shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun imageNoticesShowAndHandACustomSchemeOn() {
        send({ unity.Init("") }, { unity.showImageNotices() })
        val web = webView()
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("https://www.example.com/notice1.png"))

        // The (WebView, String) overload is deprecated. A true result means the client handled the
        // custom-scheme URL itself and logged it as the notice payload, rather than letting the
        // web view load it.
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "mygame://some_custom_scheme"))
        assertTrue(logged("Clicked Image Notice Payload: mygame://some_custom_scheme"))
    }

    @Test
    fun launchStatusMapping() {
        // Status 205 is still playable and sends the usual two messages. Statuses 300, 302 and 999
        // each send only AGAIN and show an alert with the server's message. Each status gets its
        // own data and a reset.
        for ((status, sent) in listOf(205 to listOf(PLAYABLE, COUNTRY), 300 to listOf(AGAIN), 302 to listOf(AGAIN), 999 to listOf(AGAIN))) {
            useData { it.getJSONObject("launching").put("3.0.0", JSONObject().put("code", status).put("message", "Status $status")) }
            assertEquals("$status", sent, send({ unity.Init("") }))
            if (status >= 300) assertEquals("Status $status", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        }
        // Not playable: a login only starts initialize again.
        assertEquals(listOf(AGAIN), send({ unity.Login("1") }))
    }

    @Test
    fun launchFailuresSendNothing() {
        // With an unknown project id, Init sends nothing and only logs the launching exception's
        // JSON.
        useData { it.put("projectId", "OTHER_PROJECT") }
        assertEquals(listOf<String>(), send({ unity.Init("") }))
        assertTrue(logged("Launching Exception : {\"domain\""))

        // Launching data exists only for version 3.0.1, with code 200. Again nothing is sent, and
        // the logged result holds an installUrl whose slashes org.json writes escaped.
        useData { it.put("launching", JSONObject().put("3.0.1", JSONObject().put("code", 200))) }
        assertEquals(listOf<String>(), send({ unity.Init("") }))
        assertTrue(logged("\"installUrl\":\"market:\\/\\/details?id=com.dranoto.gyfx\""))
    }

    @Test
    fun lastProviderLoginFallbacks() {
        send({ unity.Init("") }, { unity.Login("1") })
        val userId = Gamebase.getUserID()
        // A second Login("0") in the same run keeps the same user and logs the last-provider path.
        assertEquals(listOf(loggedIn()), send({ unity.Login("0") }))
        assertEquals(userId, Gamebase.getUserID())
        assertTrue(logged("Login with Last Logged In Provider Success"))

        // A kept login that the server does not accept: the provider's IdP login.
        keep("google", "stale-token")
        val sent = send({ unity.Login("0") })
        assertEquals(listOf(loggedIn()), sent)
        assertTrue(logged("Login with IdP(google) Success"))
    }

    @Test
    fun unknownProviderFailsAndBannedUserGetsNothing() {
        // g-1001 is the Google user id that the login logs in
        // loginWithGoogleSendsTheUserAndRegistersPush. Banning it makes Login("1") send nothing
        // and show the ban message.
        useData { it.getJSONObject("bannedUsers").put("g-1001", JSONObject().put("banType", "PERMANENT").put("message", "Banned.")) }
        send({ unity.Init("") })
        assertEquals(listOf<String>(), send({ unity.Login("1") }))
        assertEquals("Banned.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        keep("twitter", "stale-token")
        // An unknown provider answers code 4 like NO_SESSION, but with userid "1" instead of "0",
        // and logs the server's message.
        assertEquals(listOf("""{"code":"4","userid":"1"}"""), send({ unity.Login("0") }))
        assertTrue(logged("login Fail: The server does not know the provider 'twitter'."))
    }

    companion object {
        private const val DATA = "gamebase.server.data"
        /**
         * PLAYABLE then COUNTRY is what a playable Init sends. AGAIN is what a non-playable launch
         * sends, also for a Login in that state.
         */
        private const val PLAYABLE = """{"code":"1"}"""
        private const val COUNTRY = """{"code":"19","serviceFlag":"US"}"""
        private const val AGAIN = """{"code":"2"}"""
        private const val NO_SESSION = """{"code":"4","userid":"0"}"""
    }
}
