// Stand-in for the Gamebase SDK (which can't be had): the IAP settings that launching hands to the purchase module.
package com.pridalio.android.gamebase.base.purchase

import android.app.Activity
import org.json.JSONObject

class GamebaseToastIapConfiguration(
    val activity: Activity,
    val appKey: String,
    val storeCode: String,
    val zoneType: String,
    val isLaunchingSandbox: Boolean,
    val storeIdMap: Map<String, String>,
) {
    fun toPurchaseInitSettings(): JSONObject = JSONObject()
        .put("appKey", appKey)
        .put("storeCode", storeCode)
        .put("zoneType", zoneType)
        .put("sandbox", isLaunchingSandbox)
        .put("storeIdMap", JSONObject(storeIdMap))

    override fun toString(): String = toPurchaseInitSettings().toString()
}
