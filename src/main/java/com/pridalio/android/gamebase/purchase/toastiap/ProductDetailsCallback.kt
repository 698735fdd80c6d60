package com.pridalio.android.gamebase.purchase.toastiap

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableItem

/**
 * 상품 상세 조회 결과에서 itemSeq 의 스토어 상품 ID 를 찾아 callback 으로 전달합니다.
 *
 * The callback gets either a product id or an error, never null with null. Subscriptions are
 * searched first, as they win a shared sequence in the adapter's cache.
 */
internal class ProductDetailsCallback(
    private val callback: (productId: String?, e: GamebaseException?) -> Unit,
    private val itemSeq: Long,
) : (List<PurchasableItem>?, List<PurchasableItem>?, GamebaseException?) -> Unit {

    override fun invoke(items: List<PurchasableItem>?, subscriptions: List<PurchasableItem>?, exception: GamebaseException?) {
        if (exception != null) {
            callback(null, exception)
            return
        }
        val productId = (subscriptions.orEmpty() + items.orEmpty()).firstOrNull { it.itemSeq == itemSeq }?.marketItemId
        if (productId != null) {
            callback(productId, null)
        } else {
            callback(null, GamebaseError.newErrorWithAppendMessage(PurchaseIAPAdapter::class.java.name, 3, "itemSeq($itemSeq) is not found."))
        }
    }
}
