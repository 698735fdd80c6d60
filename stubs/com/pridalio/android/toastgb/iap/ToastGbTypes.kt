// Stand-in for the store billing client (billing, not rebuilt): its settings, purchase parameters and answers.
package com.pridalio.android.toastgb.iap

import android.content.Context

enum class ToastGbServiceZone { ALPHA, BETA, REAL }

/** The store codes that the client knows; a store is usable only when its Gamebase module is in the build. */
object ToastGbStoreCode {
    const val GOOGLE_PLAY = "GG"
    const val AMAZON = "AMAZON"
}

class ToastGbIapConfiguration(
    val context: Context,
    val appKey: String,
    val serviceZone: ToastGbServiceZone,
    val forcedUrl: String?,
    val stores: Set<String>,
) {
    class Builder(private val context: Context) {
        private var appKey = ""
        private var serviceZone = ToastGbServiceZone.REAL
        private var forcedUrl: String? = null
        private val stores = mutableSetOf<String>()

        fun setAppKey(appKey: String) = apply { this.appKey = appKey }
        fun setServiceZone(serviceZone: ToastGbServiceZone) = apply { this.serviceZone = serviceZone }
        fun setForcedUrl(forcedUrl: String) = apply { this.forcedUrl = forcedUrl }
        fun addStore(storeCode: String) = apply { stores.add(storeCode) }
        fun build() = ToastGbIapConfiguration(context, appKey, serviceZone, forcedUrl, stores.toSet())
    }

    companion object {
        fun newBuilder(context: Context) = Builder(context)
    }
}

class ToastGbIapPurchaseFlowParams(val productId: String, val gamebasePayload: String?, val developerPayload: String?) {
    class Builder {
        private var productId = ""
        private var gamebasePayload: String? = null
        private var developerPayload: String? = null

        fun setProductId(productId: String) = apply { this.productId = productId }
        fun setGamebasePayload(payload: String) = apply { gamebasePayload = payload }
        fun setDeveloperPayload(payload: String?) = apply { developerPayload = payload }
        fun build() = ToastGbIapPurchaseFlowParams(productId, gamebasePayload, developerPayload)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

/** The outcome of a call: SUCCESS, or the store's failure code and message. */
class ToastGbIapResult(val code: Int, val message: String) {
    val isSuccess: Boolean get() = code == SUCCESS

    companion object {
        const val SUCCESS = 0
        const val USER_CANCELED = 1
        const val PURCHASE_IN_PROGRESS = 2
        const val ERROR = 3
    }
}

/** A product of the store catalogue (the "store" products of the server data). */
class ToastGbProductDetails(
    val productSeq: Long?,
    val productId: String,
    val productType: String,
    val productName: String?,
    val price: Float,
    val currency: String?,
    val isActive: Boolean,
) {
    val isSubscription: Boolean get() = productType == AUTO_RENEWABLE

    companion object {
        const val AUTO_RENEWABLE = "AUTO_RENEWABLE"
    }
}

/** A paid purchase; gamebasePayload is the Gamebase SDK's JSON, developerPayload the game's. */
class ToastGbPurchase(
    val storeCode: String,
    val productSeq: Long?,
    val productId: String,
    val productType: String,
    val price: Float,
    val currency: String?,
    val paymentSeq: String,
    val purchaseToken: String,
    val purchaseTime: Long,
    val gamebasePayload: String?,
    val developerPayload: String?,
)

class ToastGbSubscriptionStatus(val purchase: ToastGbPurchase, val statusCode: Int, val statusDescription: String, val expiryTime: Long)
