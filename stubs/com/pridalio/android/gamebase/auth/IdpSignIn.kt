// Stand-in for the Google and Facebook sign-in SDKs (IdPs, not rebuilt): signs in at once with the data's account.
package com.pridalio.android.gamebase.auth

import android.app.Activity
import org.json.JSONObject

/** The IdPs: each signs its user in with the account that the server data gives for the provider. */
internal class IdpSignIn(private val accounts: JSONObject) {
    /** The signed-in account ({"id", "email", "name"}); null when the provider has no account. */
    fun signIn(activity: Activity, provider: String): JSONObject? = accounts.optJSONObject(provider)
}
