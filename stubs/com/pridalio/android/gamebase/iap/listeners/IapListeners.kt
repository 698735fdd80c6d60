// Stand-in for the Gamebase SDK (which can't be had): the listeners that the purchase module notifies.
package com.pridalio.android.gamebase.iap.listeners

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import org.json.JSONObject

interface IapListener

interface IapInitializeListener : IapListener {
    fun onInitialized(appKey: String, settings: JSONObject?, exception: GamebaseException?)
}

interface IapPurchaseListener : IapListener {
    fun onPurchaseResult(
        appKey: String,
        storeCode: String,
        itemSeq: Long?,
        productId: String?,
        payload: String?,
        receipt: PurchasableReceipt?,
        exception: GamebaseException?,
    )
}

interface IapReceiptListener : IapListener {
    fun onReceiptReceived(storeCode: String, receipt: PurchasableReceipt)
}
