/*
 * Robolectric tests of the purchase jobs on GamebaseToastIap, reached through UnityToAndroid and
 * directly through the core's toast IAP. setUp runs Init and Login("1"), settling after each, then
 * clears their messages, so every test starts logged in with no messages. sent settles and then
 * drains the messages, so each check sees only what arrived since the last one. await returns a
 * GamebaseDataCallback's data and exception once it answers. ToastGbIap.payNextPurchaseForTest
 * lets the next purchase be paid, and an unpaid Pay answers code 18.
 */
package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import android.content.Intent
import com.dranoto.gyfx.GamebaseSign
import com.dranoto.gyfx.TestSupport
import com.dranoto.gyfx.UnityToAndroid
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseConfiguration
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.iap.listeners.IapPurchaseListener
import com.pridalio.android.gamebase.iap.listeners.IapReceiptListener
import com.pridalio.android.toastgb.iap.ToastGbIap
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The purchase jobs, from Unity's side after Init and a Google login, and the module's own calls. */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {
    private val unity = UnityToAndroid()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        TestSupport.reset()
        activity = TestSupport.launch()
        unity.Init("")
        TestSupport.settle()
        unity.Login("1")
        TestSupport.settle()
        UnityPlayer.clearMessages()
    }

    private fun iap() = GamebaseCore.getInstance().getToastIap()!!

    private fun sent(): List<String> {
        TestSupport.settle()
        // toList copies the messages before the clear empties the shared list.
        return UnityPlayer.messages.toList().also { UnityPlayer.clearMessages() }
    }

    private fun <T> await(call: (GamebaseDataCallback<T>) -> Unit): Pair<T?, GamebaseException?> {
        var result: Pair<T?, GamebaseException?>? = null
        // The callback only records the pair. until then idles the main looper and fails after
        // five seconds if no answer comes.
        call { data, e -> result = data to e }
        TestSupport.until { result != null }
        return result!!
    }

    private fun logged(text: String) = ShadowLog.getLogs().count { it.msg.contains(text) }

    @Test
    fun payUnpaidSendsCode18AndOtherFailuresNothing() {
        // Pay's text starts with the Gamebase product id before ^. The whole text becomes the
        // payload, as the paid receipt in the next test shows.
        unity.Pay("item01^abc")
        assertEquals(listOf("GameManager|PlatformCallBack|{\"code\":\"18\"}"), sent())
        // An unknown product sends nothing to Unity, while the module itself answers 8001.
        unity.Pay("nothing^abc")
        assertEquals(listOf<String>(), sent())
        assertEquals(8001, await<PurchasableReceipt> { iap().requestPurchase(activity, "nothing", null, it) }.second!!.code)
        unity.logout()
        sent()
        // When logged out, Pay also sends nothing, and the module answers 2.
        unity.Pay("item01^abc")
        assertEquals(listOf<String>(), sent())
        assertEquals(2, await<PurchasableReceipt> { iap().requestPurchase(activity, "item01", null, it) }.second!!.code)
    }

    @Test
    fun payPaidSendsTheReceiptWhichStaysNotConsumed() {
        unity.requestNotConsumedItems("")
        assertEquals(listOf<String>(), sent())
        val heard = mutableListOf<Any?>()
        // One object takes both listener kinds, so heard shows their order: the purchase result,
        // then the receipt.
        iap().addListener(object : IapPurchaseListener, IapReceiptListener {
            override fun onPurchaseResult(
                appKey: String, storeCode: String, itemSeq: Long?, productId: String?, payload: String?,
                receipt: PurchasableReceipt?, exception: GamebaseException?,
            ) {
                heard.add(listOf(storeCode, itemSeq, productId, payload, receipt?.paymentSeq, exception))
            }

            override fun onReceiptReceived(storeCode: String, receipt: PurchasableReceipt) {
                heard.add(receipt.paymentSeq)
            }
        })
        ToastGbIap.payNextPurchaseForTest()
        unity.Pay("item01^abc")
        val paid = sent().single()
        val json = JSONObject(paid.removePrefix("GameManager|PaySuccessBack|"))
        assertEquals("17", json.getString("code"))
        assertEquals(Gamebase.getUserID(), json.getString("userId"))
        assertEquals("GG", json.getString("marketItemId"))
        assertEquals("item01", json.getString("gamebaseProductId"))
        assertEquals("item01^abc", json.getString("payload"))
        assertTrue(json.getString("purchaseToken").isNotEmpty())
        val paymentSeq = json.getString("paymentSeq")
        // item01 has item sequence 1001, and no exception comes with the paid result.
        assertEquals(listOf(listOf("GG", 1001L, "item01", "item01^abc", paymentSeq, null), paymentSeq), heard)

        unity.requestNotConsumedItems("")
        // The paid receipt stays unconsumed. The same message comes back unchanged, and paying
        // again answers 18.
        assertEquals(listOf(paid), sent())
        unity.Pay("item01^abc")
        assertEquals(listOf("GameManager|PlatformCallBack|{\"code\":\"18\"}"), sent())
    }

    @Test
    fun itemListAndSubscriptionsLogOnlyFailures() {
        unity.requestItemList()
        GamebaseSign.getInstance().requestSubscriptions()
        sent()
        // While logged in, neither request logs a failure. After logout, each logs exactly one.
        assertEquals(0, logged("Request item list failed") + logged("Request purchases failed"))
        unity.logout()
        sent()
        unity.requestItemList()
        GamebaseSign.getInstance().requestSubscriptions()
        sent()
        assertEquals(1, logged("Request item list failed"))
        assertEquals(1, logged("Request purchases failed"))
    }

    @Test
    fun itemListJoinsServerAndStoreInServerOrder() {
        val items = await { iap().requestItemListPurchasable(activity, it) }.first!!
        // The items come in server order, each Gamebase id joined to its store id and sequence.
        // item02 and item04 come back inactive.
        assertEquals(
            listOf("item01 gyfx_item01 1001 true", "sub01 gyfx_sub01 1002 true", "item02 gyfx_item02 1003 false", "item04 gyfx_item04 1004 false"),
            items.map { "${it.gamebaseProductId} ${it.marketItemId} ${it.itemSeq} ${it.isActive}" },
        )
    }

    @Test
    fun moduleBuysBySeqAndAnswersItsQueries() {
        assertEquals(4, await { iap().requestItemListAtIAPConsole(activity, it) }.first!!.size)
        ToastGbIap.payNextPurchaseForTest()
        // Buying sub01 by sequence 1002 gives a receipt for gyfx_sub01 with the logged-in user.
        val receipt = await { iap().requestPurchaseBySeq(activity, 1002, it) }.first!!
        assertEquals(listOf("gyfx_sub01", 1002L, Gamebase.getUserID()), listOf(receipt.marketItemId, receipt.itemSeq, receipt.userId))
        assertEquals(listOf(receipt.paymentSeq), await { iap().requestActivatedPurchases(activity, it) }.first!!.map { it.paymentSeq })
        val status = await { iap().requestSubscriptionsStatus(activity, false, it) }.first!!.single()
        // The single subscription status belongs to that receipt and has status code 0.
        assertEquals(listOf(receipt.paymentSeq, 0), listOf(status.paymentSeq, status.statusCode))
        // No unconsumed items remain, and the retry returns empty success and fail lists.
        assertEquals(listOf<String>(), await { iap().requestItemListOfNotConsumed(activity, it) }.first)
        val retry = await { iap().requestRetryTransaction(activity, it) }.first!!
        assertEquals(listOf(emptyList<PurchasableReceipt>(), emptyList()), listOf(retry.successList, retry.failList))

        // Without the store purchase module every request still answers, with error 4001.
        GamebaseToastIap::class.java.getDeclaredField("purchasable").apply { isAccessible = true }.set(iap(), null)
        assertEquals(4001, await<PurchasableReceipt> { iap().requestPurchaseBySeq(activity, 1001, it) }.second!!.code)
        assertEquals(4001, await { iap().requestItemListOfNotConsumed(activity, it) }.second!!.code)
        assertEquals(4001, await { iap().requestRetryTransaction(activity, it) }.second!!.code)
        assertEquals(4001, await { iap().requestActivatedPurchases(activity, it) }.second!!.code)
        assertEquals(4001, await { iap().requestSubscriptionsStatus(activity, false, it) }.second!!.code)
    }

    @Test
    fun storeCodeChangesAndBroadcastSendsPurchaseUpdated() {
        val events = mutableListOf<String>()
        GamebaseEventHandlerManager.addEventHandler { if (it.category == "purchaseUpdated") events += it.data }
        ToastGbIap.payNextPurchaseForTest()
        unity.Pay("item01^abc")
        val paymentSeq = JSONObject(sent().single().substringAfterLast('|')).getString("paymentSeq")
        // This is the Google Play action that PurchasesUpdatedReceiver handles. The event it leads
        // to carries the receipt of the purchase just paid.
        val broadcast = Intent("com.android.vending.billing.PURCHASES_UPDATED")
        activity.application.sendBroadcast(broadcast)
        TestSupport.until { events.isNotEmpty() }
        assertEquals(paymentSeq, JSONObject(events.single()).getString("paymentSeq"))

        assertEquals("GG", iap().getStoreCode())
        // Initializing again with store AMAZON changes the module's store code only once
        // initialize finishes, so the test waits for it.
        Gamebase.initialize(activity, GamebaseConfiguration.newBuilder("YOUR_PROJECT_ID", "3.0.0", "AMAZON").build()) { _, _ -> }
        TestSupport.until { iap().getStoreCode() == "AMAZON" }
        // Under AMAZON the unconsumed query answers 4999. That is the code
        // PurchaseConverter.toGamebaseException gives to store failures other than cancel and
        // in-progress.
        assertEquals(4999, await { iap().requestItemListOfNotConsumed(activity, it) }.second!!.code)
        // Restores the GG store code that Init set up, before the logged-out broadcast.
        iap().setStoreCode("GG")

        unity.logout()
        sent()
        activity.application.sendBroadcast(broadcast)
        TestSupport.until { events.size == 2 }
        // When logged out, the broadcast still yields a purchaseUpdated event, and its data is
        // empty.
        assertEquals("", events.last())
    }
}
