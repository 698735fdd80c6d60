/*
 * Robolectric tests of PurchaseIAPAdapter and PurchaseConverter, each on a fresh activity. Every
 * answer goes to record, which appends the exception's code (or 0 for success) to codes, so a test
 * checks one list of codes in answer order. adapter builds and inits an adapter for the GG store
 * by default. The two buy helpers purchase by product id or by item sequence, and idle runs the
 * main looper so queued store answers arrive.
 */
package com.pridalio.android.gamebase.purchase.toastiap

import android.app.Activity
import android.os.Looper
import com.dranoto.gyfx.TestSupport
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.toastgb.iap.ToastGbIap
import com.pridalio.android.toastgb.iap.ToastGbIapResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The adapter's rules: init failures, one purchase at a time, the item sequence lookup, the error mapping. */
@RunWith(RobolectricTestRunner::class)
class PurchaseAdapterTest {
    private lateinit var activity: Activity
    private val codes = mutableListOf<Int>()
    private val record = { _: Any?, e: GamebaseException? -> codes += e?.code ?: 0 }

    @Before
    fun setUp() {
        TestSupport.reset()
        activity = TestSupport.launch()
    }

    private fun adapter(storeCode: String = "GG", appKey: String = "key", storeIdMap: Map<String, String> = mapOf("GG" to "gg")) =
        PurchaseIAPAdapter().apply { init(GamebaseToastIapConfiguration(activity, appKey, storeCode, "real", true, storeIdMap)) }

    private fun PurchaseIAPAdapter.buy() = purchase(activity, "GG", "gyfx_item01", "item01", JSONObject(), null, record)

    private fun PurchaseIAPAdapter.buy(itemSeq: Long) = purchase(activity, "GG", itemSeq, JSONObject(), record)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun everyCallAnswers4001AfterAFailedInit() {
        // There are three inits that fail: AMAZON as the store code, an empty store id map, and an
        // empty app key. Six calls on each give 18 answers of 4001.
        for (failed in listOf(adapter("AMAZON", storeIdMap = mapOf("AMAZON" to "a")), adapter(storeIdMap = mapOf()), adapter(appKey = ""))) {
            failed.buy()
            failed.buy(1001)
            failed.requestActivatedPurchases(activity, "GG", record)
            failed.requestConsumablePurchases(activity, "GG", record)
            failed.requestProductDetails(activity, "GG") { _, _, e -> record(null, e) }
            failed.requestSubscriptionsStatus(activity, "GG", true, record)
        }
        assertEquals(List(18) { 4001 }, codes)
    }

    @Test
    fun aSecondPurchaseWhileOneIsOpenGets4003AndEveryExitClearsTheFlag() {
        val first = adapter()
        val second = adapter()
        first.buy()
        first.buy() // the adapter's own flag
        second.buy() // the store's ToastGbInProgressException
        idle()
        second.buy(0) // after the exception exit
        ToastGbIap.payNextPurchaseForTest()
        second.buy(1001) // after the item sequence error exit
        idle()
        first.buy() // after the store's failure answer
        idle()
        second.buy() // after the store's success answer
        idle()
        // Answers in order: first's second buy 4003 and second's buy 4003. Next, first's pending
        // buy answers 4002 at idle. Then come the sequence 0 error 3 and the paid buy of 1001 with
        // 0. Last, the two unpaid buys answer 4002 each.
        assertEquals(listOf(4003, 4003, 4002, 3, 0, 4002, 4002), codes)
    }

    @Test
    fun requestProductIdUsesTheCacheAndFetchesDetailsOnAMiss() {
        val adapter = adapter()
        // Counts the adapter's requestProductDetails log lines, one per fetch, so each step reads
        // as the last code, then the fetches so far.
        val fetches = { ShadowLog.getLogsForTag("PurchaseIAPAdapter").count { it.msg.startsWith("requestProductDetails(") } }
        val steps = listOf(0L, 1002L, 1001L, 9999L).map { seq ->
            adapter.buy(seq)
            idle()
            "${codes.last()}/${fetches()}"
        }
        // below 1; a subscription found after fetching; an item then cached; one not found after fetching again
        assertEquals(listOf("3/0", "4002/1", "4002/1", "3/2"), steps)
    }

    @Test
    fun toGamebaseExceptionMapsTheStoreResult() {
        val mapped = listOf(ToastGbIapResult.USER_CANCELED, ToastGbIapResult.PURCHASE_IN_PROGRESS, ToastGbIapResult.ERROR).map {
            // The detail code is the store's result code as text ("3" for ERROR), and the detail
            // message is the store's message.
            val e = PurchaseConverter.toGamebaseException(ToastGbIapResult(it, "store says $it"), "domain")
            listOf(e.domain, e.code, e.detailCode, e.detailMessage)
        }
        assertEquals(
            listOf(listOf("domain", 4002, null, null), listOf("domain", 4003, null, null), listOf("domain", 4999, "3", "store says 3")),
            mapped,
        )
    }
}
