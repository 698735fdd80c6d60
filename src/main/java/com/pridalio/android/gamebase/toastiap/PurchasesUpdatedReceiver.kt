package com.pridalio.android.gamebase.toastiap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hands Google Play's purchases-updated broadcast (com.android.vending.billing.PURCHASES_UPDATED)
 * to the purchase module.
 */
class PurchasesUpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        GamebaseToastIap.onReceivedBroadcast(context, intent)
    }
}
