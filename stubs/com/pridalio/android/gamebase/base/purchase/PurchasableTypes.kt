// Stand-in for the Gamebase SDK (which can't be had): the purchase module's value types.
package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.ValueObject

/** An item that the store sells, joined with its Gamebase product. */
class PurchasableItem : ValueObject() {
    var itemSeq: Long = 0
    var marketItemId: String? = null
    var gamebaseProductId: String? = null
    var itemName: String? = null
    var productType: String? = null
    var price: Float = 0f
    var currency: String? = null
    var localizedTitle: String? = null
    var localizedPrice: String? = null
    var isActive: Boolean = false

    companion object {
        @JvmStatic
        fun from(jsonString: String): PurchasableItem = fromJson(jsonString, PurchasableItem::class.java)
    }
}

/** What every receipt has: who bought which store item as which Gamebase product. */
open class PurchasableReceiptBase : ValueObject() {
    @JvmField var userId: String? = null
    @JvmField var marketItemId: String = ""
    @JvmField var gamebaseProductId: String? = null
    @JvmField var storeCode: String? = null
    @JvmField var paymentSeq: String? = null
    @JvmField var purchaseToken: String? = null
    @JvmField var itemSeq: Long = 0
    @JvmField var productType: String? = null
}

class PurchasableReceipt : PurchasableReceiptBase() {
    @JvmField var price: Float = 0f
    @JvmField var currency: String? = null
    @JvmField var payload: String? = null
    @JvmField var purchaseTime: Long = 0
}

class PurchasableSubscriptionStatus : PurchasableReceiptBase() {
    @JvmField var statusCode: Int = 0
    @JvmField var statusDescription: String? = null
    @JvmField var expiryTime: Long = 0
}

class PurchasableRetryTransactionResult : ValueObject() {
    var successList: List<PurchasableReceipt>? = null
    var failList: List<PurchasableReceipt>? = null
}
