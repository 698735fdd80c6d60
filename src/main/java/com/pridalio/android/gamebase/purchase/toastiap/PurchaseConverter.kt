/*
 * Maps the store purchase module's objects onto Gamebase's purchase types and keeps no state of
 * its own. Receipts and subscription statuses both start from the private fill extension. fill
 * copies the shared receipt fields from a ToastGbPurchase and reads the user id and Gamebase
 * product id from its JSON Gamebase payload. Each converter then sets its own fields. Every item
 * sequence goes through toItemSeq, so a purchase or product without one carries 0.
 */
package com.pridalio.android.gamebase.purchase.toastiap

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableReceiptBase
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.toastgb.iap.ToastGbIapResult
import com.pridalio.android.toastgb.iap.ToastGbProductDetails
import com.pridalio.android.toastgb.iap.ToastGbPurchase
import com.pridalio.android.toastgb.iap.ToastGbSubscriptionStatus
import org.json.JSONObject

/**
 * 스토어 결제 모듈의 데이터를 Gamebase 데이터로 변환합니다.
 */
object PurchaseConverter {

    /**
     * The user id and the Gamebase product id come from the Gamebase payload of the purchase; the
     * receipt's payload is the game's developer payload.
     */
    fun toPurchasableReceipt(purchase: ToastGbPurchase): PurchasableReceipt {
        return PurchasableReceipt().apply {
            fill(purchase)
            price = purchase.price
            currency = purchase.currency
            payload = purchase.developerPayload
            purchaseTime = purchase.purchaseTime
        }
    }

    fun toPurchasableSubscriptionStatus(status: ToastGbSubscriptionStatus): PurchasableSubscriptionStatus {
        return PurchasableSubscriptionStatus().apply {
            // A subscription status takes its receipt fields from the purchase it wraps, so
            // statuses and receipts parse the Gamebase payload the same way.
            fill(status.purchase)
            statusCode = status.statusCode
            statusDescription = status.statusDescription
            expiryTime = status.expiryTime
        }
    }

    fun toPurchasableItem(details: ToastGbProductDetails): PurchasableItem {
        return PurchasableItem().apply {
            // All products without a sequence end up with 0 here, so itemSeq alone cannot tell
            // them apart.
            itemSeq = toItemSeq(details.productSeq)
            marketItemId = details.productId
            itemName = details.productName
            localizedTitle = details.productName
            productType = details.productType
            price = details.price
            currency = details.currency
            isActive = details.isActive
        }
    }

    /**
     * 스토어 상품 번호가 없으면 0 을 반환합니다.
     */
    fun toItemSeq(productSeq: Long?): Long = productSeq ?: 0

    /**
     * User cancel gives 4002 and a purchase in progress 4003; any other failure gives 4999 with the
     * store's code and message as detail.
     */
    fun toGamebaseException(result: ToastGbIapResult, domain: String): GamebaseException {
        // In PurchaseAdapterTest, ToastGbIapResult.ERROR (code 3 there) with the message "store
        // says 3" falls to the else branch. It gives 4999 with detail code "3" and detail message
        // "store says 3". The first two branches carry no detail.
        return when (result.code) {
            ToastGbIapResult.USER_CANCELED -> GamebaseError.newError(domain, 4002)
            ToastGbIapResult.PURCHASE_IN_PROGRESS -> GamebaseError.newError(domain, 4003)
            else -> GamebaseError.newErrorWithDetail(domain, 4999, result.code.toString(), result.message)
        }
    }

    private fun PurchasableReceiptBase.fill(purchase: ToastGbPurchase) {
        // A null Gamebase payload is parsed as "{}", so both ids below come out null. Text that is
        // not a JSON object makes the JSONObject constructor throw JSONException.
        val gamebasePayload = JSONObject(purchase.gamebasePayload ?: "{}")
        // The null fallback makes optString return null for a missing key rather than a string.
        userId = gamebasePayload.optString("userId", null)
        gamebaseProductId = gamebasePayload.optString("gamebaseProductId", null)
        marketItemId = purchase.productId
        storeCode = purchase.storeCode
        paymentSeq = purchase.paymentSeq
        purchaseToken = purchase.purchaseToken
        itemSeq = toItemSeq(purchase.productSeq)
        productType = purchase.productType
    }
}
