// Stand-in for the Gamebase SDK's Google Play store module (billing, not rebuilt): its presence makes the store "GG" available.
package com.pridalio.android.gamebase.purchase.gg

import com.pridalio.android.gamebase.base.purchase.Purchasable

object PurchaseGg : Purchasable {
    override val adapterVersion: String = "2.40.0"
}
