// Stand-in for the Gamebase SDK (which can't be had): what launching tells of the app version.
package com.pridalio.android.gamebase.launching.data

import com.pridalio.android.gamebase.base.ValueObject

/** The app version's launching status, the IAP settings and the customer-centre page, read from the server's answer. */
class LaunchingInfo(val status: Status, val iap: Iap, val customerCenterUrl: String) : ValueObject() {
    class Status(val code: Int, val message: String)

    class Iap(val appKey: String, val zoneType: String, val sandbox: Boolean, val storeIdMap: Map<String, String>)
}
