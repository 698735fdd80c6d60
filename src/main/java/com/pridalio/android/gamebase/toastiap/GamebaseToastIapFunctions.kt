package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage

/** The purchase module's errors have the class name of [GamebaseToastIap] as their domain. */
private val DOMAIN: String = GamebaseToastIap::class.java.name

/** The store purchase module is not in the build. */
internal fun iapRequestProductDetailsInvalidPurchasableError(): GamebaseException = GamebaseError.newError(DOMAIN, 4001)

/** No activity was given. */
internal fun iapRequestProductDetailsInvalidActivityError(): GamebaseException = GamebaseError.newError(DOMAIN, 3)

/** There is no connection to the Gamebase server. */
internal fun iapRequestProductDetailsGamebaseServiceNotFoundError(): GamebaseException = GamebaseError.newError(DOMAIN, 1)

/**
 * 미소비 영수증을 조회하여 영수증마다 "purchaseUpdated" 이벤트를 보냅니다.
 */
internal fun processPurchaseUpdate(iap: GamebaseToastIap, purchasable: GamebaseToastPurchasable) {
    purchasable.requestConsumablePurchases(null, iap.getStoreCode()) { receipts, _ ->
        receipts?.forEach { GamebaseEventHandlerManager.sendEvent(GamebaseEventMessage("purchaseUpdated", it.toJsonString())) }
    }
}
