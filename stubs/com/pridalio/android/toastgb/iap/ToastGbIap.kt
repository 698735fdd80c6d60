// Stand-in for the store billing client (billing, not rebuilt): sells the server data's store catalogue and keeps paid purchases on the device.
package com.pridalio.android.toastgb.iap

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.pridalio.android.gamebase.server.GamebaseServer
import com.pridalio.android.toastgb.iap.ToastGbIapResult.Companion.ERROR
import com.pridalio.android.toastgb.iap.ToastGbIapResult.Companion.SUCCESS
import com.pridalio.android.toastgb.iap.ToastGbIapResult.Companion.USER_CANCELED
import java.util.UUID

class ToastGbInProgressException : Exception("A purchase is already in progress.")

/**
 * The billing client. A purchase answers unpaid (cancelled by the user) unless a test has called
 * [payNextPurchaseForTest]; a paid purchase is kept in the app's SharedPreferences and answered
 * later as a consumable (not consumed) or, for a subscription, an activated purchase.
 */
object ToastGbIap {
    private const val MONTH = 30L * 24 * 60 * 60 * 1000
    private val gson = Gson()
    private var configuration: ToastGbIapConfiguration? = null
    private var catalogue: List<ToastGbProductDetails> = emptyList()
    private var purchaseOpen = false
    private var payNext = false

    /** Test only: the next purchase is paid. */
    @JvmStatic
    fun payNextPurchaseForTest() {
        payNext = true
    }

    /** Starts the client for the configured stores; an empty app key fails. */
    fun initialize(configuration: ToastGbIapConfiguration) {
        require(configuration.appKey.isNotEmpty()) { "The app key is empty." }
        this.configuration = configuration
        catalogue = loadCatalogue()
        purchaseOpen = false
        payNext = false
    }

    /** Opens the purchase screen, which answers on the main thread; it throws while another is open. */
    fun purchase(
        activity: Activity,
        storeCode: String,
        params: ToastGbIapPurchaseFlowParams,
        listener: (String, ToastGbIapResult, ToastGbPurchase?) -> Unit,
    ) {
        if (purchaseOpen) throw ToastGbInProgressException()
        purchaseOpen = true
        Handler(Looper.getMainLooper()).post {
            purchaseOpen = false
            val paid = payNext
            payNext = false
            val product = catalogue.firstOrNull { it.productId == params.productId && it.isActive }
            var result = check(storeCode)
            if (result.isSuccess) result = when {
                product == null -> ToastGbIapResult(ERROR, "The product(${params.productId}) is not sold.")
                paid -> result
                else -> ToastGbIapResult(USER_CANCELED, "The user cancelled the purchase.")
            }
            val purchase = product?.takeIf { result.isSuccess }?.let {
                ToastGbPurchase(
                    storeCode, it.productSeq, it.productId, it.productType, it.price, it.currency,
                    UUID.randomUUID().toString(), UUID.randomUUID().toString(), System.currentTimeMillis(),
                    params.gamebasePayload, params.developerPayload,
                )
            }
            purchase?.let { prefs().edit().putString("purchases", gson.toJson(purchases(null) + it)).apply() }
            listener(storeCode, result, purchase)
        }
    }

    fun requestConsumablePurchases(activity: Activity?, storeCode: String, listener: (String, ToastGbIapResult, List<ToastGbPurchase>?) -> Unit) =
        answer(storeCode, listener) { purchases(storeCode).filter { it.productType != ToastGbProductDetails.AUTO_RENEWABLE } }

    fun requestActivatedPurchases(activity: Activity, storeCode: String, listener: (String, ToastGbIapResult, List<ToastGbPurchase>?) -> Unit) =
        answer(storeCode, listener) { subscriptions(storeCode, false).map { it.purchase } }

    fun requestSubscriptionsStatus(
        activity: Activity,
        storeCode: String,
        includeExpiredSubscriptions: Boolean,
        listener: (String, ToastGbIapResult, List<ToastGbSubscriptionStatus>?) -> Unit,
    ) = answer(storeCode, listener) { subscriptions(storeCode, includeExpiredSubscriptions) }

    /** Answers the catalogue as items and subscriptions. */
    fun requestProductDetails(
        activity: Activity,
        storeCode: String,
        listener: (String, ToastGbIapResult, List<ToastGbProductDetails>?, List<ToastGbProductDetails>?) -> Unit,
    ) = answer<List<ToastGbProductDetails>>(storeCode, { code, result, products ->
        listener(code, result, products?.filterNot { it.isSubscription }, products?.filter { it.isSubscription })
    }) { catalogue }

    private fun check(storeCode: String): ToastGbIapResult =
        if (configuration?.stores?.contains(storeCode) == true) ToastGbIapResult(SUCCESS, "OK")
        else ToastGbIapResult(ERROR, "The store($storeCode) is not initialized.")

    private fun <T> answer(storeCode: String, listener: (String, ToastGbIapResult, T?) -> Unit, data: () -> T) {
        val result = check(storeCode)
        listener(storeCode, result, if (result.isSuccess) data() else null)
    }

    /** Subscriptions run a month from their purchase; expired ones only when asked for. */
    private fun subscriptions(storeCode: String, includeExpired: Boolean): List<ToastGbSubscriptionStatus> {
        val now = System.currentTimeMillis()
        return purchases(storeCode).filter { it.productType == ToastGbProductDetails.AUTO_RENEWABLE }.map {
            val expiryTime = it.purchaseTime + MONTH
            if (expiryTime > now) ToastGbSubscriptionStatus(it, 0, "ACTIVE", expiryTime)
            else ToastGbSubscriptionStatus(it, 1, "EXPIRED", expiryTime)
        }.filter { includeExpired || it.statusCode == 0 }
    }

    private fun loadCatalogue(): List<ToastGbProductDetails> {
        val products = GamebaseServer.loadData().getJSONObject("store").getJSONArray("products")
        return gson.fromJson(products.toString(), Array<ToastGbProductDetails>::class.java).toList()
    }

    private fun prefs() = configuration!!.context.getSharedPreferences("toastgb_iap", Context.MODE_PRIVATE)

    /** The kept purchases of one store (null: all). */
    private fun purchases(storeCode: String?): List<ToastGbPurchase> =
        gson.fromJson(prefs().getString("purchases", "[]"), Array<ToastGbPurchase>::class.java)
            .filter { storeCode == null || it.storeCode == storeCode }
}
