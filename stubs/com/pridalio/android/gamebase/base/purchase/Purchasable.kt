// Stand-in for the Gamebase SDK (which can't be had): what a store module and the billing adapter implement.
package com.pridalio.android.gamebase.base.purchase

import android.app.Activity
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ProviderNotFoundException
import org.json.JSONObject

/** A store module (such as the Google store's PurchaseGg). */
interface Purchasable {
    val adapterVersion: String
}

/** The adapter between the SDK's purchase module and the store billing client. */
interface GamebaseToastPurchasable {
    fun init(gbIapConfiguration: GamebaseToastIapConfiguration)

    fun purchase(
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        gamebasePayload: JSONObject,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit,
    )

    fun purchase(
        activity: Activity,
        storeCode: String,
        marketItemId: String,
        gamebaseProductId: String,
        gamebasePayload: JSONObject,
        developerPayload: String?,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit,
    )

    fun requestActivatedPurchases(activity: Activity, storeCode: String, callback: (List<PurchasableReceipt>?, GamebaseException?) -> Unit)

    fun requestConsumablePurchases(activity: Activity?, storeCode: String, callback: (List<PurchasableReceipt>?, GamebaseException?) -> Unit)

    fun requestProductDetails(
        activity: Activity,
        storeCode: String,
        callback: (List<PurchasableItem>?, List<PurchasableItem>?, GamebaseException?) -> Unit,
    )

    fun requestSubscriptionsStatus(
        activity: Activity,
        storeCode: String,
        includeExpiredSubscriptions: Boolean,
        callback: (List<PurchasableSubscriptionStatus>?, GamebaseException?) -> Unit,
    )
}

object PurchaseProvider {
    private const val TOAST_PURCHASABLE = "com.pridalio.android.gamebase.purchase.toastiap.PurchaseIAPAdapter"

    /** Loads the billing adapter by class name, as the SDK does; a build without it has no purchases. */
    @JvmStatic
    fun newToastPurchasable(): GamebaseToastPurchasable {
        try {
            return Class.forName(TOAST_PURCHASABLE).getDeclaredConstructor().newInstance() as GamebaseToastPurchasable
        } catch (e: ClassNotFoundException) {
            throw ProviderNotFoundException("$TOAST_PURCHASABLE is not found.")
        }
    }
}
