// Stand-in for the Gamebase SDK (which can't be had): what the SDK knows of the app and the device.
package com.pridalio.android.gamebase

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoListener
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoStoreCodeChangedResult
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

/** Set by initialize; one for each GamebaseCore. A changed store code is told to the listeners. */
class GamebaseSystemInfo internal constructor() {
    private val listeners = CopyOnWriteArraySet<GamebaseSystemInfoListener>()
    internal var context: Context? = null

    var appId: String? = null
        internal set
    var appVersion: String? = null
        internal set
    var storeCode: String? = null
        internal set(value) {
            val old = field
            field = value
            if (old != null && value != null && old != value) {
                listeners.forEach { it.onChanged(GamebaseSystemInfoStoreCodeChangedResult(old, value)) }
            }
        }
    val deviceModel: String get() = Build.MODEL
    val osCodeForGamebaseServer: String get() = "AOS"
    val countryCodeOfDevice: String get() = Locale.getDefault().country

    /** The SIM's country, "ZZ" when there is none. */
    val countryCodeOfUSIM: String
        get() = ((context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.simCountryIso ?: "")
            .uppercase().ifEmpty { "ZZ" }

    fun addListener(listener: GamebaseSystemInfoListener) {
        listeners.add(listener)
    }

    companion object {
        @JvmStatic
        fun getInstance(): GamebaseSystemInfo = GamebaseCore.getInstance().systemInfo
    }
}
