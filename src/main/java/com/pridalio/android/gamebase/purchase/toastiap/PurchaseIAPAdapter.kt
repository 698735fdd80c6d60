/*
 * Connects the Gamebase purchase interface to the ToastGbIap SDK for one configured store. init
 * checks that the store's adapter module is present and that the store has an ID in the
 * configuration, then initializes the SDK on the UI thread and keeps any failure in
 * initializeResult. Each later call first hands that stored error back instead of reaching the
 * SDK. Purchases are gated by an atomic flag that is set before the SDK call and cleared when the
 * SDK responds or throws ToastGbInProgressException. requestProductDetails refills a cache from
 * item sequence to store product ID, and the sequence-based purchase reads that cache before it
 * asks for product details again.
 */
package com.pridalio.android.gamebase.purchase.toastiap

import android.app.Activity
import androidx.annotation.Keep
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseRegistry
import com.pridalio.android.gamebase.base.ClassStringScanner
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.text.StringCapitalizer
import com.pridalio.android.gamebase.base.ZoneTypeChecker
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.Purchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.reportInternal
import com.pridalio.android.toastgb.iap.ToastGbIap
import com.pridalio.android.toastgb.iap.ToastGbIapConfiguration
import com.pridalio.android.toastgb.iap.ToastGbIapPurchaseFlowParams
import com.pridalio.android.toastgb.iap.ToastGbInProgressException
import com.pridalio.android.toastgb.iap.ToastGbServiceZone
import com.pridalio.android.toastgb.iap.ToastGbStoreCode
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Kept so that the class survives shrinking, since code elsewhere may reach it by reflection.
 */
@Keep
class PurchaseIAPAdapter : GamebaseToastPurchasable {

    companion object {
        /**
         * Log tag shared by all Logger calls in this class.
         */
        private const val TAG = "PurchaseIAPAdapter"
        /**
         * Error domain passed to every GamebaseError this adapter creates, so its errors can be
         * told apart from errors raised by other modules.
         */
        private const val DOMAIN = "com.pridalio.android.gamebase.purchase.toastiap.PurchaseIAPAdapter"
    }

    /**
     * Holds the outcome of the last init. Null means usable, and it is also null before init runs,
     * so calls made before init are not blocked here. Any non-null value is returned at once by
     * every public request method.
     */
    private var initializeResult: GamebaseException? = null
    /**
     * True while a purchase is in flight. Both purchase overloads check it, set it before calling
     * the SDK, and clear it in their completion paths.
     */
    private val processingPurchase = AtomicBoolean(false)
    /**
     * Cache from Gamebase item sequence to store product ID. requestProductDetails writes it from
     * SDK callbacks, and purchase reads it, so a concurrent map is used.
     */
    private val itemSeqMap = ConcurrentHashMap<Long, String>()

    private fun isAvailableStore(targetStoreCode: String): Boolean {
        // The store list is every string constant found in ToastGbStoreCode. A store counts as
        // available only if its adapter class loads from a package named after the lowercased
        // code. For a code "ABC" that package is com.pridalio.android.gamebase.purchase.abc.
        val storeCodes = ClassStringScanner.getStringsInClass(ToastGbStoreCode::class.java.name, true)
        // Collects the store codes whose adapter class was found, whatever their version check
        // returns.
        val availableStores = arrayListOf<String>()
        val sdkVersion = Gamebase.getSDKVersion()
        storeCodes.forEach {
            try {
                val lowerCaseStoreCode = it.lowercase()
                val className = "Purchase${StringCapitalizer.capitalize(lowerCaseStoreCode)}"
                val adapterClass = Class.forName("com.pridalio.android.gamebase.purchase.$lowerCaseStoreCode.$className")
                availableStores.add(it)

                // Adapters are reached through a static INSTANCE field, which is the shape of a
                // Kotlin object. The version mismatch below is only logged and reported; the store
                // still counts as available.
                val field = adapterClass.getDeclaredField("INSTANCE")
                field.isAccessible = true
                val adapter = field.get(null) as Purchasable
                val adapterVersion = adapter.adapterVersion
                val versionCompared = sdkVersion.equals(adapterVersion, ignoreCase = true)
                if (!versionCompared) {
                    val message = "Gamebase.getSDKVersion($sdkVersion) != $className.getAdapterVersion($adapterVersion)"
                    Logger.e(TAG, message)
                    reportInternal("Check Purchase Adapter Version", message)
                }
            } catch (e: ClassNotFoundException) {
                // 스토어가 포함되어 있지 않음
            }
        }

        // This adapter's own version is compared with the SDK version on each call. As before, a
        // mismatch is only logged and reported and does not change the result.
        val purchaseIapAdapterVersion = "2.40.0"
        val versionCompared = sdkVersion.equals(purchaseIapAdapterVersion, ignoreCase = true)
        if (!versionCompared) {
            val message = "Gamebase.getSDKVersion($sdkVersion) != PurchaseIAPAdapter($purchaseIapAdapterVersion)"
            Logger.e(TAG, message)
            reportInternal("Check Purchase Adapter Version", message)
        }
        // Exact, case-sensitive match against the constants as declared, so a store code in a
        // different case counts as unavailable.
        return availableStores.contains(targetStoreCode)
    }

    override fun init(gbIapConfiguration: GamebaseToastIapConfiguration) {
        Logger.d(TAG, "init($gbIapConfiguration)")

        // service zone
        val serviceZone = when {
            // Alpha and beta zones map to their SDK counterparts, and any other zone type falls
            // back to REAL.
            ZoneTypeChecker.isAlphaZone(gbIapConfiguration.zoneType) -> ToastGbServiceZone.ALPHA
            ZoneTypeChecker.isBetaZone(gbIapConfiguration.zoneType) -> ToastGbServiceZone.BETA
            else -> ToastGbServiceZone.REAL
        }
        // The sandbox only applies in the REAL zone. In alpha or beta, isLaunchingSandbox is
        // ignored.
        val sandboxEnabled = (serviceZone == ToastGbServiceZone.REAL && gbIapConfiguration.isLaunchingSandbox)

        // configuration build
        val builder = ToastGbIapConfiguration.newBuilder(gbIapConfiguration.activity.applicationContext)
            .setAppKey(gbIapConfiguration.appKey)
            .setServiceZone(serviceZone)

        // Two checks follow. Each one records the failure as initializeResult, reports it and
        // returns, so ToastGbIap.initialize is never reached and later calls fail with this error.
        val storeCode = gbIapConfiguration.storeCode
        if (!isAvailableStore(storeCode)) {
            val message = "The storeCode($storeCode) module is not included in this build."
            Logger.e(TAG, message)
            initializeResult = GamebaseError.newErrorWithAppendMessage(DOMAIN, 4001, message)

            GamebaseRegistry.getInstance().internalReport?.record(
                gbIapConfiguration.appKey,
                gbIapConfiguration.toPurchaseInitSettings(),
                message
            )
            return
        }
        // The store must also have an entry in the configured store ID map, checked by key only.
        val storeIdMap = gbIapConfiguration.storeIdMap
        if (!storeIdMap.containsKey(storeCode)) {
            val message = "The storeCode($storeCode) is not defined in Gamebase IAP Console."
            Logger.e(TAG, message)
            initializeResult = GamebaseError.newErrorWithAppendMessage(DOMAIN, 4001, message)

            GamebaseRegistry.getInstance().internalReport?.record(
                gbIapConfiguration.appKey,
                gbIapConfiguration.toPurchaseInitSettings(),
                message
            )
            return
        }

        // The all-null record is written only when both checks above pass.
        GamebaseRegistry.getInstance().internalReport?.record(null, null, null)

        // Only this sandbox case overrides the SDK endpoint; otherwise the SDK chooses its own by
        // service zone.
        if (sandboxEnabled) {
            builder.setForcedUrl("https://sandbox-api-iap.cloud.pridalio.com")
        }
        builder.addStore(storeCode)

        // runOnUiThread runs the block at once when already on the UI thread, and otherwise posts
        // it. In the posted case, init returns before initializeResult is set, and calls made in
        // between see the value from before.
        gbIapConfiguration.activity.runOnUiThread {
            Logger.v(TAG, "ToastGbIap.initialize()")
            try {
                ToastGbIap.initialize(builder.build())
                // Clearing the field lets a successful re-init remove an earlier init failure.
                initializeResult = null
            } catch (e: Exception) {
                e.printStackTrace()
                // An empty app key gets its own message, because that case is reported in place of
                // the SDK's exception text.
                val message = if (gbIapConfiguration.appKey.isEmpty()) {
                    "The app key of the IAP is empty.\nThis is not a normal situation."
                } else "Exception from ToastGbIap.initialize() : ${e.message}"
                Logger.e(TAG, message)
                initializeResult = GamebaseError.newErrorWithAppendMessage(DOMAIN, 4001, message, e)

                reportInternal("PurchaseIAPAdapter.init()", message, initializeResult)
            }
        }
    }

    override fun purchase(
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        gamebasePayload: JSONObject,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    ) {
        // The overload that buys by Gamebase item sequence. It resolves the store product ID
        // first, then follows the same SDK purchase path as the overload below.
        Logger.d(TAG, "purchase($storeCode, $itemSeq)")
        initializeResult?.let {
            callback(null, it)
            return
        }

        // A second purchase is refused with 4003 while the flag is set. The flag is then raised
        // before the product ID lookup, which may itself go to the network.
        if (isProcessingPurchase()) {
            Logger.w(TAG, "Not finished previous purchasing yet.")
            callback(null, GamebaseError.newError(DOMAIN, 4003))
            return
        }
        setProcessingPurchase(true)

        // The cached map is passed in, so a hit calls back synchronously. A miss goes through
        // requestProductDetails.
        requestProductId(activity, storeCode, itemSeq, itemSeqMap) { productId, exception ->
            if (exception == null) {
                // The non-null assertion relies on requestProductId passing a product ID whenever
                // it passes no exception.
                val flowParams = ToastGbIapPurchaseFlowParams.newBuilder()
                    .setProductId(productId!!)
                    .setGamebasePayload(gamebasePayload.toString())
                    .build()
                try {
                    ToastGbIap.purchase(activity, storeCode, flowParams) { purchaseStoreCode, result, purchase ->
                        setProcessingPurchase(false)
                        if (result.isSuccess) {
                            Logger.d(TAG, "purchase.onPurchaseResponse() is succeeded : $purchaseStoreCode, $purchase")
                            callback(purchase?.let { PurchaseConverter.toPurchasableReceipt(it) }, null)
                        } else {
                            val gamebaseException = PurchaseConverter.toGamebaseException(result, DOMAIN)
                            Logger.w(TAG, "purchase.onPurchaseResponse() is failed : $gamebaseException")
                            callback(null, gamebaseException)
                        }
                    }
                } catch (e: ToastGbInProgressException) {
                    // The SDK signals an overlapping purchase of its own by throwing this
                    // exception. It is mapped to the same 4003 error as the local guard.
                    setProcessingPurchase(false)
                    callback(null, GamebaseError.newError(DOMAIN, 4003, e))
                }
            } else {
                // A failed lookup also releases the flag, so a later purchase is not blocked.
                setProcessingPurchase(false)
                callback(null, exception)
            }
        }
    }

    /**
     * The overload that buys a store product ID directly. It skips the sequence lookup but keeps
     * the same guard, flag handling and error mapping.
     */
    override fun purchase(
        activity: Activity,
        storeCode: String,
        marketItemId: String,
        gamebaseProductId: String,
        gamebasePayload: JSONObject,
        developerPayload: String?,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    ) {
        Logger.d(TAG, "purchase($storeCode, $gamebaseProductId, $developerPayload)")
        initializeResult?.let {
            callback(null, it)
            return
        }

        if (isProcessingPurchase()) {
            Logger.w(TAG, "Not finished previous purchasing yet.")
            callback(null, GamebaseError.newError(DOMAIN, 4003))
            return
        }
        setProcessingPurchase(true)

        // This changes the caller's JSONObject. JSONObject.put replaces any existing
        // gamebaseProductId value, and the payload is sent to the SDK as a string.
        gamebasePayload.put("gamebaseProductId", gamebaseProductId)

        val flowParams = ToastGbIapPurchaseFlowParams.newBuilder()
            .setProductId(marketItemId)
            .setGamebasePayload(gamebasePayload.toString())
            .setDeveloperPayload(developerPayload)
            .build()
        try {
            ToastGbIap.purchase(activity, storeCode, flowParams) { purchaseStoreCode, result, purchase ->
                setProcessingPurchase(false)
                if (result.isSuccess) {
                    Logger.d(TAG, "purchase.onPurchaseResponse() is succeeded : $purchaseStoreCode, $purchase")
                    callback(purchase?.let { PurchaseConverter.toPurchasableReceipt(it) }, null)
                } else {
                    val gamebaseException = PurchaseConverter.toGamebaseException(result, DOMAIN)
                    Logger.w(TAG, "purchase.onPurchaseResponse() is failed : $gamebaseException")
                    callback(null, gamebaseException)
                }
            }
        } catch (e: ToastGbInProgressException) {
            setProcessingPurchase(false)
            callback(null, GamebaseError.newError(DOMAIN, 4003, e))
        }
    }

    override fun requestActivatedPurchases(
        activity: Activity,
        storeCode: String,
        callback: (List<PurchasableReceipt>?, GamebaseException?) -> Unit
    ) {
        Logger.d(TAG, "requestActivatedPurchases($storeCode)")
        initializeResult?.let {
            callback(null, it)
            return
        }
        // On success, a null purchase list from the SDK reaches the caller as a null list with a
        // null error.
        ToastGbIap.requestActivatedPurchases(activity, storeCode) { purchaseStoreCode, result, purchases ->
            if (result.isSuccess) {
                Logger.d(TAG, "requestActivatedPurchases.onPurchasesResponse() is succeeded : $purchaseStoreCode, $purchases")
                val list = purchases?.map { PurchaseConverter.toPurchasableReceipt(it) }
                callback(list, null)
            } else {
                val gamebaseException = PurchaseConverter.toGamebaseException(result, DOMAIN)
                Logger.w(TAG, "requestActivatedPurchases.onPurchasesResponse() is failed : $gamebaseException")
                callback(null, gamebaseException)
            }
        }
    }

    override fun requestConsumablePurchases(
        activity: Activity?,
        storeCode: String,
        callback: (List<PurchasableReceipt>?, GamebaseException?) -> Unit
    ) {
        Logger.d(TAG, "requestConsumablePurchases($storeCode)")
        initializeResult?.let {
            callback(null, it)
            return
        }
        // activity is nullable here, unlike the other requests, and it is passed to the SDK
        // unchanged.
        ToastGbIap.requestConsumablePurchases(activity, storeCode) { purchaseStoreCode, result, purchases ->
            if (result.isSuccess) {
                Logger.d(TAG, "requestConsumablePurchases.onPurchasesResponse() is succeeded : $purchaseStoreCode, $purchases")
                val list = purchases?.map { PurchaseConverter.toPurchasableReceipt(it) }
                callback(list, null)
            } else {
                val gamebaseException = PurchaseConverter.toGamebaseException(result, DOMAIN)
                Logger.w(TAG, "requestConsumablePurchases.onPurchasesResponse() is failed : $gamebaseException")
                callback(null, gamebaseException)
            }
        }
    }

    override fun requestProductDetails(
        activity: Activity,
        storeCode: String,
        callback: (List<PurchasableItem>?, List<PurchasableItem>?, GamebaseException?) -> Unit
    ) {
        Logger.d(TAG, "requestProductDetails($storeCode)")
        initializeResult?.let {
            callback(null, null, it)
            return
        }
        ToastGbIap.requestProductDetails(activity, storeCode) { purchaseStoreCode, result, items, subscriptions ->
            if (result.isSuccess) {
                Logger.d(TAG, "requestProductDetails.onProductDetailsResponse() is succeeded : $purchaseStoreCode, $items, $subscriptions")
                // The cache is rebuilt only on success, so a failed request leaves the previous
                // mapping in place. Subscriptions are written after items, so if both share a
                // sequence, the subscription's product ID wins. For example, with item seq 5
                // mapped to "a" and subscription seq 5 mapped to "b", the cache ends with 5 mapped
                // to "b".
                itemSeqMap.clear()
                items?.forEach { itemSeqMap[PurchaseConverter.toItemSeq(it.productSeq)] = it.productId }
                subscriptions?.forEach { itemSeqMap[PurchaseConverter.toItemSeq(it.productSeq)] = it.productId }

                // The converted lists keep their nulls, so the caller may receive a null list for
                // items or for subscriptions.
                val list = items?.map { PurchaseConverter.toPurchasableItem(it) }
                val subscriptionList = subscriptions?.map { PurchaseConverter.toPurchasableItem(it) }
                callback(list, subscriptionList, null)
            } else {
                val gamebaseException = PurchaseConverter.toGamebaseException(result, DOMAIN)
                Logger.w(TAG, "requestProductDetails.onProductDetailsResponse() is failed : $gamebaseException")
                callback(null, null, gamebaseException)
            }
        }
    }

    override fun requestSubscriptionsStatus(
        activity: Activity,
        storeCode: String,
        includeExpiredSubscriptions: Boolean,
        callback: (List<PurchasableSubscriptionStatus>?, GamebaseException?) -> Unit
    ) {
        Logger.d(TAG, "requestSubscriptionsStatus($storeCode, $includeExpiredSubscriptions)")
        initializeResult?.let {
            callback(null, it)
            return
        }
        ToastGbIap.requestSubscriptionsStatus(
            activity, storeCode, includeExpiredSubscriptions
        ) { purchaseStoreCode, result, statuses ->
            if (result.isSuccess) {
                Logger.d(TAG, "requestSubscriptionsStatus.onSubscriptionsStatusResponse() is succeeded : $purchaseStoreCode, $statuses")
                // When includeExpiredSubscriptions is false, the SDK decides which statuses to
                // leave out. This code only converts what comes back.
                val list = statuses?.map { PurchaseConverter.toPurchasableSubscriptionStatus(it) }
                callback(list, null)
            } else {
                val gamebaseException = PurchaseConverter.toGamebaseException(result, DOMAIN)
                Logger.w(TAG, "requestSubscriptionsStatus.onSubscriptionsStatusResponse() is failed : $gamebaseException")
                callback(null, gamebaseException)
            }
        }
    }

    /**
     * Resolves an item sequence to a store product ID. It calls back with exactly one of a product
     * ID or an error, or, on a cache miss, hands the work to ProductDetailsCallback.
     */
    private fun requestProductId(
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        itemSeqMap: Map<Long, String>,
        callback: (productId: String?, e: GamebaseException?) -> Unit
    ) {
        Logger.v(TAG, "requestProductId($storeCode, $itemSeq)")
        // Repeats the init check so that the sequence purchase never queries product details after
        // a failed init.
        initializeResult?.let {
            callback(null, it)
            return
        }

        // Sequences start at 1. For example, 0 or -5 is rejected with code 3 before any lookup,
        // while 1 goes on to the cache.
        if (itemSeq < 1) {
            callback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "productId == isNullOrBlank(), itemSeq < 1"))
            return
        }

        // A null value means no cached entry. The map never stores a null product ID, because
        // ConcurrentHashMap rejects null values.
        val productId = itemSeqMap[itemSeq]
        if (productId != null) {
            callback(productId, null)
        } else {
            // On a cache miss, this call also refills itemSeqMap when the SDK succeeds.
            // ProductDetailsCallback receives the original callback and the sequence it must
            // resolve.
            requestProductDetails(activity, storeCode, ProductDetailsCallback(callback, itemSeq))
        }
    }

    /**
     * A plain read. The callers read and then set in two steps, which does not make the check and
     * the set one atomic operation.
     */
    private fun isProcessingPurchase(): Boolean = processingPurchase.get()

    private fun setProcessingPurchase(value: Boolean) {
        // Called with true before each purchase and with false in each of its completion branches.
        processingPurchase.set(value)
    }
}
