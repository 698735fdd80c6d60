// Stand-in for the Gamebase SDK (which can't be had): the login result and the ban of a banned member.
package com.pridalio.android.gamebase.auth.data

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject

/** The Gamebase user that the server logged in, and the access token it issued. */
class AuthToken(val userId: String, val accessToken: String) : ValueObject()

/** Why and how long a member is banned, as the server tells it. */
class BanInfo(val userId: String?, val banType: String?, val message: String?, val endDate: Long) : ValueObject() {
    companion object {
        /** The ban that a banned-user error (7) carries; null for any other error. */
        @JvmStatic
        fun from(exception: GamebaseException?): BanInfo? =
            exception?.extras?.takeIf { exception.code == 7 }?.let { fromJson(it.toString(), BanInfo::class.java) }
    }
}
