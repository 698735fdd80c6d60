// Stand-in for the Gamebase SDK (which can't be had): the IdP's profile of the logged-in user.
package com.pridalio.android.gamebase.base.auth

import com.pridalio.android.gamebase.base.ValueObject

/** What the IdP told about its user (id, email, name). */
class AuthProviderProfile(val information: Map<String, Any?>) : ValueObject()
