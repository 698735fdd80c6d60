/*
 * Connects the game's in-app purchase calls to a GamebaseToastPurchasable store client and to the
 * Gamebase server reached through GamebaseWebSocket. Each public request first checks that a user
 * ID is present. It then either hands the work to the purchasable on the main dispatcher, or, for
 * item lists and purchases, asks the server for product data in a coroutine and combines it with
 * store data. Results go back through the caller's GamebaseDataCallback, while registered
 * IapListener objects hear of initialization, purchase and receipt events. The purchasable, the
 * current storeCode and the listener set are shared by all requests, and receipt lists pass
 * through toValidReceipt, which may fill a missing product ID from the server before delivery.
 */
package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.GamebaseWebSocket
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ProviderNotFoundException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.coroutine.GamebaseCoroutine.coroutine
import com.pridalio.android.gamebase.base.data.ResultData
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableReceiptBase
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.base.purchase.PurchaseProvider
import com.pridalio.android.gamebase.callback.deliverCallback
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.iap.listeners.IapInitializeListener
import com.pridalio.android.gamebase.iap.listeners.IapListener
import com.pridalio.android.gamebase.iap.listeners.IapPurchaseListener
import com.pridalio.android.gamebase.iap.listeners.IapReceiptListener
import com.pridalio.android.gamebase.iap.requests.ProductListRequest
import com.pridalio.android.gamebase.iap.requests.ProductRequest
import com.pridalio.android.gamebase.iap.requests.ProductsWithMarketItemIdRequest
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoListener
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoStoreCodeChangedResult
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.observer.LaunchingInfoObserver
import com.pridalio.android.gamebase.reportInternalError
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Gamebase Toast IAP 기능을 제공하는 class 입니다.
 */
internal class GamebaseToastIap(
    activity: Activity,
    private val webSocket: GamebaseWebSocket?,
    gbIapConfiguration: GamebaseToastIapConfiguration,
) : LaunchingInfoObserver(), GamebaseSystemInfoListener {

    /**
     * Kept for its appKey, which tags every initialization and purchase listener event, and for
     * the init settings sent to initialization listeners after each purchasable item list request.
     */
    private val configuration: GamebaseToastIapConfiguration = gbIapConfiguration

    /**
     * Stays null when no purchase provider can be created; every request then answers with the
     * invalid-purchasable error instead of reaching a store.
     */
    private var purchasable: GamebaseToastPurchasable? = null

    /**
     * Starts as the configured store code; setStoreCode and a store code change event overwrite
     * it. Requests read it when they start, or when a purchase begins, so a change affects only
     * requests made afterwards.
     */
    private var storeCode: String = configuration.storeCode

    /**
     * A copy-on-write set: adding the same listener twice keeps one entry, and the notify loops
     * walk a snapshot, so a listener may add or remove listeners while it is being notified.
     */
    private val listeners = CopyOnWriteArraySet<IapListener>()

    init {
        Logger.d("GamebaseToastIap", "GamebaseToastIap.init($gbIapConfiguration)")
        try {
            // Assigned before init runs, so a ProviderNotFoundException thrown by init still
            // leaves the instance in place; only a failure in newToastPurchasable itself leaves
            // purchasable null.
            purchasable = PurchaseProvider.newToastPurchasable()
            purchasable?.init(gbIapConfiguration)
        } catch (e: ProviderNotFoundException) {
        }
    }

    /**
     * Launching info updates change nothing in this class.
     */
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {}

    /**
     * 리스너를 모두 해제합니다.
     */
    fun clearListeners() {
        listeners.clear()
    }

    fun getStoreCode(): String {
        return storeCode
    }

    fun setStoreCode(storeCode: String) {
        this.storeCode = storeCode
    }

    /**
     * 리스너를 등록합니다.
     *
     * @param listener 등록하려는 리스너
     */
    fun addListener(listener: IapListener) {
        // Only listeners that also implement IapInitializeListener, IapPurchaseListener or
        // IapReceiptListener are ever called by the notify methods; a plain IapListener is stored
        // but never called.
        listeners.add(listener)
    }

    /**
     * 리스너를 해제합니다.
     *
     * @param listener 해제하려는 리스너
     */
    fun removeListener(listener: IapListener) {
        listeners.remove(listener)
    }

    /**
     * Only a store code change event is acted on; any other event type falls through the when and
     * is ignored.
     */
    override fun <T> onChanged(event: T) {
        when (event) {
            is GamebaseSystemInfoStoreCodeChangedResult -> {
                storeCode = event.newStoreCode
            }
        }
    }

    /**
     * 현재 디바이스에 저장되어있는 아이템 구매 영수증 중에서 컨슘 제거하지 않은 영수증 및 구매정보를 조회합니다.
     *
     * @param activity Activity 객체
     * @param callback 요청 결과가 파라미터로 담긴 콜백 데이터
     * @see [GamebaseDataCallback]
     */
    fun requestItemListOfNotConsumed(
        activity: Activity,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>,
    ) {
        // The current storeCode and purchasable are read here on the calling thread and passed
        // down, so a store code change after this call does not alter this request.
        requestItemListOfNotConsumedInternal(
            activity,
            storeCode,
            purchasable,
            "GamebaseToastIap.requestItemListOfNotConsumed",
            GamebaseDataCallback<List<PurchasableReceipt>> { list, exception ->
                deliverCallback(callback, list, exception)
            },
        )
    }

    /**
     * 미소비 구매 내역을 조회하고, 조회에 성공하면 비어있는 성공/실패 목록을 담은 결과를 반환합니다.
     *
     * @param activity Activity 객체
     * @param callback 요청 결과가 파라미터로 담긴 콜백 데이터
     * @see [GamebaseDataCallback]
     */
    fun requestRetryTransaction(
        activity: Activity,
        callback: GamebaseDataCallback<PurchasableRetryTransactionResult>,
    ) {
        requestItemListOfNotConsumedInternal(
            activity,
            storeCode,
            purchasable,
            "GamebaseToastIap.requestRetryTransaction",
            GamebaseDataCallback<List<PurchasableReceipt>> { _, exception ->
                if (Gamebase.isSuccess(exception)) {
                    // The fetched receipt list is not used to build the result, so the caller
                    // learns only whether the login check and the store query succeeded.
                    val result = PurchasableRetryTransactionResult()
                    result.successList = emptyList()
                    result.failList = emptyList()
                    deliverCallback(callback, result, null)
                } else {
                    deliverCallback(callback, null, exception)
                }
            },
        )
    }

    /**
     * 사용자가 구매할 수 있는 아이템 리스트를 반환합니다. <br></br>
     *
     * 스토어와 Gamebase 서버에서 조회한 아이템 정보를 조합하며, 양쪽에서 일치하는 아이템만 목록에 포함됩니다.
     *
     * @param activity Activity 객체
     * @param callback 요청 결과가 파라미터로 담긴 콜백 데이터
     * @see [GamebaseDataCallback]
     */
    fun requestItemListPurchasable(activity: Activity, callback: GamebaseDataCallback<List<PurchasableItem>>): Job {
        // Initialization listeners hear of every outcome of this list request, success or failure,
        // with the configuration's app key and init settings, before the caller's callback runs.
        return requestItemListPurchasableInternal(
            activity,
            "requestItemListPurchasable",
            RequestItemType.ONLY_VALID,
            GamebaseDataCallback<List<PurchasableItem>> { list, exception ->
                notifyInitSettings(configuration.appKey, configuration.toPurchaseInitSettings(), exception)
                callback.onCallback(list, exception)
            },
        )
    }

    /**
     * IAP Console 에 등록된 아이템 리스트를 반환합니다.
     *
     * @param activity Activity 객체
     * @param callback 요청 결과가 파라미터로 담긴 콜백 데이터
     * @see [GamebaseDataCallback]
     */
    fun requestItemListAtIAPConsole(
        activity: Activity,
        callback: GamebaseDataCallback<List<PurchasableItem>>,
    ): Job {
        // Takes the same login check, server lookup and merge path as requestItemListPurchasable,
        // with RequestItemType.ALL, and passes the caller's callback straight through without
        // telling initialization listeners.
        return requestItemListPurchasableInternal(
            activity,
            "requestItemListAtIAPConsole",
            RequestItemType.ALL,
            callback,
        )
    }

    /**
     * 아이템을 구매합니다.
     *
     * @param activity Activity 객체
     * @param itemSeq 구매할 아이템 번호
     * @param callback 요청 결과가 파라미터로 담긴 콜백 데이터
     * @see [GamebaseDataCallback]
     */
    fun requestPurchaseBySeq(
        activity: Activity,
        itemSeq: Long,
        callback: GamebaseDataCallback<PurchasableReceipt>,
    ): Job {
        // The returned Job covers the login check and the hand-off to the purchasable; the
        // purchase result is delivered later through the callback given to the store, not through
        // this Job.
        return coroutine(
            message = "GamebaseToastIap.requestPurchase",
        ) {
            val userLoginError = checkLogin()
            if (!Gamebase.isSuccess(userLoginError)) {
                deliverCallback(callback, null, userLoginError)
                return@coroutine
            }

            // The store purchase flow starts on the main dispatcher. The safe call yields Unit
            // when a purchasable exists, so the elvis branch runs only when it is null and reports
            // the invalid-purchasable error.
            withContext(Dispatchers.Main) {
                purchasable?.requestPurchaseBySeq(activity, itemSeq, callback)
                    ?: deliverCallback(callback, null, iapRequestProductDetailsInvalidPurchasableError())
            }
        }
    }

    /**
     * 아이템을 구매합니다.
     *
     * @param activity Activity 객체
     * @param gamebaseProductId 구매할 아이템의 ID
     * @param payload (Optional) 게임사 여분 필드
     * @param callback 요청 결과가 파라미터로 담긴 콜백 데이터
     *
     * @see [GamebaseDataCallback]
     */
    fun requestPurchase(
        activity: Activity,
        gamebaseProductId: String,
        payload: String?,
        callback: GamebaseDataCallback<PurchasableReceipt>,
    ): Job {
        return coroutine(
            message = "GamebaseToastIap.requestPurchase",
        ) {
            // 로그인 되었는지 확인.
            val userLoginError = checkLogin()
            if (!Gamebase.isSuccess(userLoginError)) {
                deliverCallback(callback, null, userLoginError)
                return@coroutine
            }

            // The Gamebase product ID must be resolved by the server first, because the store
            // purchase needs the product's marketItemId; a failed lookup goes to the caller
            // without telling purchase listeners.
            val productResult = suspendProductByGamebaseId(gamebaseProductId)
            if (!Gamebase.isSuccess(productResult.error)) {
                deliverCallback(callback, null, productResult.error)
                return@coroutine
            }

            try {
                // A successful lookup with null data throws here, and the catch below turns that
                // into an error; a null marketItemId thrown inside the purchasable's
                // requestPurchase ends up in the same catch.
                val productResponse = productResult.data!!
                if (purchasable != null) {
                    withContext(Dispatchers.Main) {
                        purchasable?.requestPurchase(activity, productResponse, payload, gamebaseProductId, callback)
                    }
                } else {
                    // A missing purchasable is told to purchase listeners first, with null itemSeq
                    // and receipt, and then to the caller.
                    notifyPurchaseListeners(configuration.appKey, getStoreCode(), null, gamebaseProductId, payload, null, iapRequestProductDetailsInvalidPurchasableError())
                    deliverCallback(callback, null, iapRequestProductDetailsInvalidPurchasableError())
                }
            } catch (e: Exception) {
                // Any exception thrown while starting the purchase is wrapped as a GamebaseError
                // under the TAG domain, then reported to purchase listeners and to the caller in
                // that order.
                val exception = GamebaseError.newError(TAG, 4999, e)
                notifyPurchaseListeners(configuration.appKey, getStoreCode(), null, gamebaseProductId, payload, null, exception)
                deliverCallback(callback, null, exception)
            }
        }
    }

    /**
     * 활성화된 구매 목록을 조회합니다.
     *
     * @param activity Activity 객체
     * @param callback 요청 결과가 파라미터로 담긴 콜백 데이터
     * @see [GamebaseDataCallback]
     */
    fun requestActivatedPurchases(
        activity: Activity,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>,
    ) {
        requestActivatedPurchasesInternal(
            activity,
            storeCode,
            purchasable,
            "GamebaseToastIap.requestActivatedPurchases",
            GamebaseDataCallback<List<PurchasableReceipt>> { list, exception ->
                deliverCallback(callback, list, exception)
            },
        )
    }

    /**
     * 구독 상태를 조회합니다. <br></br>
     *
     * `includeExpiredSubscriptions` 가 true 인 경우 만료된 구독 정보도 함께 요청합니다.
     *
     * @param activity Activity 객체
     * @param includeExpiredSubscriptions true 인 경우 만료된 구독 정보를 받음.
     * @param callback 요청 결과가 파라미터로 담긴 콜백 데이터
     * @see [GamebaseDataCallback]
     */
    fun requestSubscriptionsStatus(
        activity: Activity,
        includeExpiredSubscriptions: Boolean,
        callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>>,
    ) {
        // includeExpiredSubscriptions goes unchanged to the purchasable, together with the store
        // code current at this call.
        requestSubscriptionsStatusInternal(
            activity,
            storeCode,
            includeExpiredSubscriptions,
            purchasable,
            "GamebaseToastIap.requestSubscriptionsStatus",
            GamebaseDataCallback<List<PurchasableSubscriptionStatus>> { list, exception ->
                deliverCallback(callback, list, exception)
            },
        )
    }

    /**
     * 로그인 상태를 확인합니다.
     *
     * @return 로그인 상태 에러
     */
    private fun checkLogin(): GamebaseException? {
        // Logged in means a user ID that is neither null nor blank. The error uses TAG as its
        // domain, and null is returned when logged in, which every caller treats as success
        // through Gamebase.isSuccess.
        if (!hasUserId()) {
            Logger.w("GamebaseToastIap", "Not logged in.")
            return GamebaseError.newError(TAG, 2)
        }
        return null
    }

    /**
     * 사용자 데이터를 JSON 형태로 생성합니다.
     *
     * @return 사용자 데이터 JSON 포멧
     */
    private fun buildUserInfoJson(): JSONObject {
        // Built anew for each purchase, so the user ID, last login provider and device fields
        // reflect the moment the purchase starts.
        return JSONObject().apply {
            put("userId", Gamebase.getUserID())
            put("idPCode", Gamebase.getLastLoggedInProvider())
            put("appId", GamebaseSystemInfo.getInstance().appId)
            put("clientVersion", GamebaseSystemInfo.getInstance().appVersion)
            put("deviceModel", GamebaseSystemInfo.getInstance().deviceModel)
            put("osCode", GamebaseSystemInfo.getInstance().osCodeForGamebaseServer)
            put("usimCountryCode", GamebaseSystemInfo.getInstance().countryCodeOfUSIM)
            put("deviceCountryCode", GamebaseSystemInfo.getInstance().countryCodeOfDevice)
            // userMetaData is added only when both the game user data manager and its data exist;
            // otherwise the key is absent from the JSON.
            GamebaseCore.getInstance().getGameUserDataManager()?.getGameUserData()?.let { put("userMetaData", it.toMap()) }
        }
    }

    /**
     * Builds the returned item by parsing the given item's string form with PurchasableItem.from;
     * the merge in requestItemListPurchasableInternal then sets product ID, name and active flag
     * on this returned instance.
     */
    private fun copyItem(item: PurchasableItem): PurchasableItem {
        return PurchasableItem.from(item.toString())
    }

    /**
     * Runs after every purchasable item list request, so an initialization listener may hear of it
     * many times; listeners of other kinds are skipped.
     */
    private fun notifyInitSettings(appKey: String, settings: JSONObject?, ex: GamebaseException?) {
        for (listener in listeners) {
            if (listener is IapInitializeListener) {
                listener.onInitialized(appKey, settings, ex)
            }
        }
    }

    /**
     * Receipt listeners hear only of a successful purchase that produced a non-null receipt; on an
     * error or a null receipt none of them is called.
     */
    private fun notifyReceiptListeners(storeCode: String, receipt: PurchasableReceipt?, gamebaseException: GamebaseException?) {
        if (Gamebase.isSuccess(gamebaseException)) {
            for (listener in listeners) {
                if (listener is IapReceiptListener) {
                    if (null == receipt) {
                        continue
                    }
                    listener.onReceiptReceived(storeCode, receipt)
                }
            }
        }
    }

    private fun notifyPurchaseListeners(
        iapAppKey: String,
        storeCode: String,
        itemSeq: Long?,
        productId: String?,
        payload: String?,
        receipt: PurchasableReceipt?,
        gamebaseException: GamebaseException?,
    ) {
        // Every IapPurchaseListener hears each result, failures included, with the fields that may
        // be null passed exactly as received.
        for (listener in listeners) {
            if (listener is IapPurchaseListener) {
                listener.onPurchaseResult(
                    iapAppKey,
                    storeCode,
                    itemSeq,
                    productId,
                    payload,
                    receipt,
                    gamebaseException,
                )
            }
        }
    }

    // Amazon 스토어이면서 Gamebase 상품 ID 가 비어있는 경우 true
    private fun isMissingAmazonProductId(storeCode: String, productId: String?): Boolean {
        // Exact, case-sensitive comparison: store code AMAZON with productId null or "" gives
        // true, while the same store with "gem_100", or any other store code, gives false.
        return storeCode == "AMAZON" && productId.isNullOrEmpty()
    }

    /**
     * Gamebase 서버와 스토어에서 아이템 리스트를 조회하여 조합한 결과를 반환합니다.
     *
     * @param activity Activity 객체
     * @param funcName 요청을 호출한 함수의 이름
     * @param requestItemType ONLY_VALID or ALL
     */
    private fun requestItemListPurchasableInternal(
        activity: Activity?,
        funcName: String?,
        requestItemType: RequestItemType,
        dataCallback: GamebaseDataCallback<List<PurchasableItem>>?,
    ): Job {
        // The login check runs inside the coroutine, so even a login failure reaches the callback
        // asynchronously.
        return coroutine(
            message = "GamebaseToastIap.$funcName",
        ) {
            // 인증된 사용자인지 확인.
            val userLoginError = checkLogin()
            if (!Gamebase.isSuccess(userLoginError)) {
                deliverCallback(dataCallback, null, userLoginError)
                return@coroutine
            }
            // Gamebase 서버와 스토어에 동시에 요청합니다.
            val gbServerJob = async { suspendGbServerItemList(requestItemType) }
            val iapSdkJob = async { suspendIAPRequestProductDetails(activity, requestItemType) }

            val gbServerResult = gbServerJob.await()
            if (!Gamebase.isSuccess(gbServerResult.error)) {
                deliverCallback(dataCallback, null, gbServerResult.error)
                return@coroutine
            }

            val iapResult = iapSdkJob.await()
            if (!Gamebase.isSuccess(iapResult.error)) {
                deliverCallback(dataCallback, null, iapResult.error)
                return@coroutine
            }

            // The result follows the server list order. Each server item keeps the first store
            // item with the same marketItemId and is dropped when none matches, and store items
            // unknown to the server never appear. For example, server items m1 and m2 with store
            // item m1 give one m1 item carrying the server's product ID and name. Null data on
            // either side gives an empty list.
            val filteredList = gbServerResult.data?.mapNotNull { gbItem ->
                iapResult.data?.firstOrNull {
                    it.marketItemId == gbItem.marketItemId
                }?.let { iapItem ->
                    copyItem(iapItem).apply {
                        gamebaseProductId = gbItem.gamebaseProductId
                        itemName = gbItem.gamebaseProductName
                        // Inside apply the unqualified isActive is the copied store item's own
                        // flag, so a merged item is active only when both the store and the server
                        // mark it active; store true and server false gives false.
                        this.isActive = isActive && gbItem.isActive
                    }
                }
            } ?: listOf()

            deliverCallback(dataCallback, filteredList, null)
        }
    }

    private fun requestItemListOfNotConsumedInternal(
        activity: Activity?,
        storeCode: String,
        purchasable: GamebaseToastPurchasable?,
        coroutineBlockMessage: String,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>?,
    ) {
        // Login is checked on the calling thread, and a failure is reported there at once without
        // starting a coroutine; only the store call runs on the main dispatcher.
        val userLoginError = checkLogin()
        if (!Gamebase.isSuccess(userLoginError)) {
            callback?.onCallback(null, userLoginError)
            return
        }

        coroutine(
            message = coroutineBlockMessage,
            dispatcher = Dispatchers.Main,
        ) {
            // The safe call yields Unit when purchasable exists, so the elvis branch runs only
            // when it is null and sends the invalid-purchasable error to the callback.
            purchasable?.requestItemListOfNotConsumed(
                activity,
                storeCode,
                callback,
            ) ?: callback?.onCallback(null, iapRequestProductDetailsInvalidPurchasableError())
        }
    }

    private fun requestActivatedPurchasesInternal(
        activity: Activity?,
        storeCode: String,
        purchasable: GamebaseToastPurchasable?,
        coroutineBlockMessage: String,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>?,
    ) {
        val userLoginError = checkLogin()

        if (!Gamebase.isSuccess(userLoginError)) {
            callback?.onCallback(null, userLoginError)
            return
        }

        // A null activity is rejected before any coroutine starts, with the invalid-activity error
        // delivered on the calling thread; past this check the activity is non-null for the store
        // call.
        if (activity == null) {
            callback?.onCallback(null, iapRequestProductDetailsInvalidActivityError())
            return
        }

        coroutine(
            message = coroutineBlockMessage,
            dispatcher = Dispatchers.Main,
        ) {
            // As in the unconsumed-receipt path, the elvis fallback answers only when no
            // purchasable exists.
            purchasable?.requestActivatedPurchases(
                activity,
                storeCode,
                callback,
            ) ?: callback?.onCallback(null, iapRequestProductDetailsInvalidPurchasableError())
        }
    }

    private fun requestSubscriptionsStatusInternal(
        activity: Activity?,
        storeCode: String,
        includeExpiredSubscriptions: Boolean,
        purchasable: GamebaseToastPurchasable?,
        coroutineBlockMessage: String,
        callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>>?,
    ) {
        val userLoginError = checkLogin()
        if (!Gamebase.isSuccess(userLoginError)) {
            callback?.onCallback(null, userLoginError)
            return
        }

        // Same ordering as the activated-purchase path: login first, then the activity, so a
        // logged-out call with a null activity reports the login error.
        if (activity == null) {
            callback?.onCallback(null, iapRequestProductDetailsInvalidActivityError())
            return
        }

        coroutine(
            message = coroutineBlockMessage,
            dispatcher = Dispatchers.Main,
        ) {
            purchasable?.requestSubscriptionsStatus(
                activity,
                storeCode,
                includeExpiredSubscriptions,
                callback,
            ) ?: callback?.onCallback(null, iapRequestProductDetailsInvalidPurchasableError())
        }
    }

    private suspend fun suspendIAPRequestProductDetails(
        activity: Activity?,
        requestItemType: RequestItemType,
    ): ResultData<List<PurchasableItem>?, GamebaseException?> {
        // suspendCoroutine must be resumed exactly once; the null check resumes with the
        // invalid-purchasable error and returns, so the store is never asked in that case.
        return suspendCoroutine {
            if (purchasable == null) {
                it.resume(ResultData(null, iapRequestProductDetailsInvalidPurchasableError()))
                return@suspendCoroutine
            }
            // The coroutine stays suspended until the store callback runs, then resumes with
            // whatever list and error it delivered; a store that never answers leaves the awaiting
            // list request waiting.
            purchasable?.requestProductDetails(activity, storeCode) { data, exception ->
                // 결과를 반환
                it.resume(
                    ResultData(
                        data,
                        exception,
                    ),
                )
            }
        }
    }

    private suspend fun suspendGbServerItemList(
        requestItemType: RequestItemType,
    ): ResultData<List<GamebaseProduct>?, GamebaseException?> {
        return suspendCoroutine {
            val message = ProductListRequest()
            // The request goes out only when webSocket exists; its callback then resumes the
            // coroutine with the server's product list or its error.
            webSocket?.request(message) { response, exception ->
                // 결과를 반환
                it.resume(
                    ResultData(
                        response,
                        exception,
                    ),
                )
            }

            // Without a webSocket nothing was sent, so this is the only resume; with one, only the
            // request callback resumes, keeping the single-resume rule of suspendCoroutine.
            if (null == webSocket) {
                it.resume(ResultData(null, iapRequestProductDetailsGamebaseServiceNotFoundError()))
            }
        }
    }

    private suspend fun suspendProductByGamebaseId(gamebaseProductId: String?): ResultData<GamebaseProduct?, GamebaseException?> {
        return suspendCoroutine { cont ->
            val message = ProductRequest(gamebaseProductId)
            // Asks the server for the product registered under gamebaseProductId, whose
            // marketItemId the store purchase needs.
            webSocket?.request(message) { response, exception ->
                cont.resume(
                    ResultData(
                        response,
                        exception,
                    ),
                )
            }

            // Same single-resume pattern as suspendGbServerItemList: the error resume happens only
            // when no request went out.
            if (null == webSocket) {
                cont.resume(
                    ResultData(
                        null,
                        iapRequestProductDetailsGamebaseServiceNotFoundError(),
                    ),
                )
            }
        }
    }

    private suspend fun suspendProductsWithMarketItemIdRequest(marketItemId: String): ResultData<List<GamebaseProduct>?, GamebaseException?> {
        return suspendCoroutine { cont ->
            val message = ProductsWithMarketItemIdRequest(marketItemId)
            // Asks the server for every Gamebase product tied to one store marketItemId;
            // toValidReceipt keeps only the first.
            webSocket?.request(message) { response, exception ->
                cont.resume(
                    ResultData(
                        response,
                        exception,
                    ),
                )
            }

            if (null == webSocket) {
                cont.resume(
                    ResultData(
                        null,
                        iapRequestProductDetailsGamebaseServiceNotFoundError(),
                    ),
                )
            }
        }
    }

    /**
     * Receipts are handled in list order, one server round trip at a time, and the same receipt
     * objects are returned with their fields changed in place. A null list stays null, so a store
     * error passes through with no list.
     */
    private suspend fun <T : PurchasableReceiptBase> List<T>?.toValidReceipt(
        storeCode: String,
    ): List<T>? {
        if (this == null) return null

        return map { receiptItem ->
            // Amazon 스토어에서 Gamebase 상품 ID 가 없는 영수증은 Gamebase 서버에서 조회하여 채웁니다.
            if (isMissingAmazonProductId(storeCode, receiptItem.gamebaseProductId)) {
                // An empty user ID on such a receipt is filled with the current Gamebase user ID
                // before the server lookup.
                if (receiptItem.userId.isNullOrEmpty()) {
                    receiptItem.userId = Gamebase.getUserID()
                }

                with(
                    suspendProductsWithMarketItemIdRequest(receiptItem.marketItemId),
                ) {
                    // A failed lookup, a null list or an empty list is reported as an internal
                    // error and leaves the receipt's product ID missing; the receipt is still
                    // returned, so a failed lookup never drops a receipt from the list.
                    when {
                        !Gamebase.isSuccess(this.error) -> {
                            reportInternalError(
                                "List<PurchasableReceiptBase>?.getValidData",
                                null,
                                this.error,
                            )
                        }

                        this.data == null -> {
                            reportInternalError(
                                "List<PurchasableReceiptBase>?.getValidData",
                                "'suspendProductsWithMarketItemIdRequest' succeeded. But result.data is null!",
                            )
                        }

                        this.data!!.isEmpty() -> {
                            reportInternalError(
                                "List<PurchasableReceiptBase>?.getValidData",
                                "'suspendProductsWithMarketItemIdRequest' succeeded. But result.data is empty!",
                            )
                        }

                        else -> {
                            // When several products share one marketItemId, the first entry's
                            // product ID is taken.
                            receiptItem.gamebaseProductId = this.data!![0].gamebaseProductId
                        }
                    }
                }
            }
            receiptItem
        }
    }

    /**
     * 아이템 번호로 구매합니다. 사용자 정보 JSON 이 Gamebase payload 가 됩니다.
     */
    private fun GamebaseToastPurchasable.requestPurchaseBySeq(
        activity: Activity,
        itemSeq: Long,
        callback: GamebaseDataCallback<PurchasableReceipt>,
    ) {
        // The store code is read once, when the purchase starts, and that same value is reported
        // to listeners when the result arrives, even if the store code changed meanwhile.
        val storeCode = getStoreCode()
        // The product ID reported to listeners comes from the receipt, so it is null when the
        // purchase returns no receipt; this path has no game payload, so listeners get null for
        // it.
        purchase(activity, storeCode, itemSeq, buildUserInfoJson()) { receipt, exception ->
            onPurchaseResult(storeCode, itemSeq, receipt?.gamebaseProductId, null, receipt, exception, callback)
        }
    }

    /**
     * Gamebase 상품을 구매합니다. payload 는 게임의 developer payload 로 전달됩니다.
     */
    private fun GamebaseToastPurchasable.requestPurchase(
        activity: Activity,
        product: GamebaseProduct,
        payload: String?,
        gamebaseProductId: String,
        callback: GamebaseDataCallback<PurchasableReceipt>,
    ) {
        // Read when the purchase starts and reused for the listeners, as in the sequence-number
        // purchase.
        val storeCode = getStoreCode()
        // marketItemId!! throws for a product without a market ID, and requestPurchase's catch
        // reports that. The game's payload travels apart from the user info JSON, and itemSeq for
        // listeners is read from the receipt.
        purchase(activity, storeCode, product.marketItemId!!, gamebaseProductId, buildUserInfoJson(), payload) { receipt, exception ->
            onPurchaseResult(storeCode, receipt?.itemSeq, gamebaseProductId, payload, receipt, exception, callback)
        }
    }

    /**
     * The purchase listeners hear of every result, then the receipt listeners of a receipt, then the
     * caller.
     */
    private fun onPurchaseResult(
        storeCode: String,
        itemSeq: Long?,
        productId: String?,
        payload: String?,
        receipt: PurchasableReceipt?,
        exception: GamebaseException?,
        callback: GamebaseDataCallback<PurchasableReceipt>,
    ) {
        notifyPurchaseListeners(configuration.appKey, storeCode, itemSeq, productId, payload, receipt, exception)
        notifyReceiptListeners(storeCode, receipt, exception)
        deliverCallback(callback, receipt, exception)
    }

    private fun GamebaseToastPurchasable.requestItemListOfNotConsumed(
        activity: Activity?,
        storeCode: String,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>?,
    ) {
        // Consumable purchases from the store go through deliverValidReceipts, so receipts missing
        // a product ID may be completed by the server before the callback runs.
        requestConsumablePurchases(activity, storeCode) { list, exception ->
            deliverValidReceipts(storeCode, list, exception, callback)
        }
    }

    private fun GamebaseToastPurchasable.requestActivatedPurchases(
        activity: Activity,
        storeCode: String,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>?,
    ) {
        requestActivatedPurchases(activity, storeCode) { list, exception ->
            deliverValidReceipts(storeCode, list, exception, callback)
        }
    }

    private fun GamebaseToastPurchasable.requestSubscriptionsStatus(
        activity: Activity,
        storeCode: String,
        includeExpiredSubscriptions: Boolean,
        callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>>?,
    ) {
        // PurchasableSubscriptionStatus entries pass through the same product ID completion as
        // receipts, since deliverValidReceipts accepts any PurchasableReceiptBase type.
        requestSubscriptionsStatus(activity, storeCode, includeExpiredSubscriptions) { list, exception ->
            deliverValidReceipts(storeCode, list, exception, callback)
        }
    }

    /**
     * toValidReceipt may ask the Gamebase server, so it runs in a coroutine before the delivery.
     */
    private fun <T : PurchasableReceiptBase> deliverValidReceipts(
        storeCode: String,
        list: List<T>?,
        exception: GamebaseException?,
        callback: GamebaseDataCallback<List<T>>?,
    ) {
        // The store's exception is delivered together with the adjusted list; toValidReceipt
        // changes only the list, and a null list with an error reaches the caller as null plus
        // that error.
        coroutine(
            message = "GamebaseToastIap.deliverValidReceipts",
        ) {
            deliverCallback(callback, list.toValidReceipt(storeCode), exception)
        }
    }

    /**
     * 스토어의 아이템과 구독 상품을 하나의 목록으로 전달합니다.
     */
    private fun GamebaseToastPurchasable.requestProductDetails(
        activity: Activity?,
        storeCode: String,
        callback: (List<PurchasableItem>?, GamebaseException?) -> Unit,
    ) {
        // A null activity fails at once with the invalid-activity error, before the store is
        // asked.
        if (activity == null) {
            callback(null, iapRequestProductDetailsInvalidActivityError())
            return
        }
        // On success items come first, then subscriptions, with a missing side read as empty:
        // items [a, b] and subscriptions null give [a, b]. On any error the list is null even if
        // the store sent data.
        requestProductDetails(activity, storeCode) { items, subscriptions, exception ->
            callback(if (exception == null) items.orEmpty() + subscriptions.orEmpty() else null, exception)
        }
    }

    /**
     * Gamebase 상품 조회 응답 클래스.
     *
     * @param product Gamebase 상품 정보
     */
    internal data class GamebaseProductResponse(
        val product: GamebaseProduct?,
    ) : ValueObject() {
        override fun toString(): String {
            // toString gives the JSON text from toJsonString instead of the data class's default
            // form; the other response and product classes below do the same.
            return toJsonString()
        }

        companion object {
            /**
             * JSON 을 해석하여 GamebaseProductResponse 인스턴스로 반환합니다.
             *
             * @param jsonString JSON 문자열
             * @return 인스턴스
             */
            @JvmStatic
            fun from(jsonString: String?): GamebaseProductResponse? {
                // Null input and any exception from parsing both return null rather than throwing,
                // so callers must handle null for either case.
                if (jsonString == null) {
                    return null
                }
                return try {
                    ValueObject.fromJson(jsonString, GamebaseProductResponse::class.java)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * @param products Gamebase 에 등록된 상품 리스트
     */
    internal data class GamebaseProductWithMarketResponse(
        val products: List<GamebaseProduct>?,
    ) : ValueObject() {
        override fun toString(): String {
            return toJsonString()
        }

        companion object {
            /**
             * JSON 을 해석하여 GamebaseProductWithMarketResponse 인스턴스로 반환합니다.
             *
             * @param jsonString JSON 문자열
             * @return 인스턴스
             */
            @JvmStatic
            fun from(jsonString: String?): GamebaseProductWithMarketResponse? {
                // Same rule as GamebaseProductResponse.from: null input or a parse failure gives
                // null.
                if (jsonString == null) {
                    return null
                }
                return try {
                    ValueObject.fromJson(jsonString, GamebaseProductWithMarketResponse::class.java)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * @param products Gamebase 에 등록된 상품 리스트
     * @param invalidProducts Gamebase 에 등록된 상품 중에서 유효하지 않은 상품 리스트
     */
    internal data class GamebaseProductListResponse(
        val products: List<GamebaseProduct>?,
        val invalidProducts: List<GamebaseProduct>?,
    ) : ValueObject() {
        override fun toString(): String {
            return toJsonString()
        }

        companion object {
            /**
             * JSON 을 해석하여 GamebaseProductListResponse 인스턴스로 반환합니다.
             *
             * @param jsonString JSON 문자열
             * @return 인스턴스
             */
            @JvmStatic
            fun from(jsonString: String?): GamebaseProductListResponse? {
                // Same rule again: null input or a parse failure gives null, never an exception.
                if (jsonString == null) {
                    return null
                }
                return try {
                    ValueObject.fromJson(jsonString, GamebaseProductListResponse::class.java)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * Gamebase 에 등록된 Product 정보를 나타내는 클래스.
     *
     * @param marketItemId Store에 등록되어 있는 상품 아이디를 의미
     * @param gamebaseProductId Gamebase 에 등록되어 있는 상품 아이디를 의미
     * @param gamebaseProductName Gamebase 에 등록되어 있는 상품명을 의미
     * @param isActive 상품 활성 상태
     */
    internal data class GamebaseProduct(
        val marketItemId: String?,
        val gamebaseProductId: String?,
        val gamebaseProductName: String?,
        val isActive: Boolean,
    ) : ValueObject() {
        override fun toString(): String {
            return toJsonString()
        }
    }

    /**
     * IAP 아이템 요청 결과 표시 타입 <br></br>
     *
     */
    enum class RequestItemType {
        /**
         * 스토어와 Gamebase 서버에서 모두 유효한 아이템 리스트
         */
        ONLY_VALID,

        /**
         * 결제 가능 여부와 상관없이 IAP Console 에 존재하는 상품 리스트
         */
        ALL,
    }

    /**
     * onReceivedBroadcast needs no instance of its own; it reaches the active instance through
     * GamebaseCore when a broadcast arrives.
     */
    companion object {
        /**
         * 에러 도메인으로 사용하는 클래스 이름.
         */
        private const val TAG: String = "com.pridalio.android.gamebase.toastiap.GamebaseToastIap"

        /**
         * 사용자 아이디가 있는지 확인합니다.
         *
         * @return 사용자 아이디 존재 여부
         */
        @JvmStatic
        private fun hasUserId(): Boolean {
            // isNullOrBlank treats null, "" and "   " alike as no user.
            return !Gamebase.getUserID().isNullOrBlank()
        }

        fun onReceivedBroadcast(context: Context?, intent: Intent?) {
            // Without a logged-in user no purchase update is processed; a purchaseUpdated event
            // with empty data goes to the event handlers instead.
            if (!hasUserId()) {
                GamebaseEventHandlerManager.sendEvent(GamebaseEventMessage("purchaseUpdated", ""))
                return
            }
            // Intents carrying an INAPP_PURCHASE_DATA extra are skipped here; a null intent
            // continues to the processing below.
            if (intent != null && intent.hasExtra("INAPP_PURCHASE_DATA")) {
                return
            }
            Logger.d("GamebaseToastIap", "GamebaseToastIap.onReceivedBroadcast() : $intent")
            // The IAP instance and its purchasable are both looked up when the broadcast arrives;
            // if either is missing, the broadcast is dropped with no event or callback.
            val iap = GamebaseCore.getInstance().getToastIap()
            if (iap != null) {
                val purchasable = iap.purchasable
                if (purchasable != null) {
                    processPurchaseUpdate(iap, purchasable)
                }
            }
        }
    }
}
