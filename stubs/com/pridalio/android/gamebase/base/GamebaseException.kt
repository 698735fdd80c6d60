// Stand-in for the Gamebase SDK (which can't be had): the SDK's error type and its factory.
package com.pridalio.android.gamebase.base

import org.json.JSONObject

/**
 * An SDK error: a domain (the class that raised it), a code, and optionally the server's or the
 * store's own code and message as detail. extras carries what BanInfo and UpdateInfo read.
 */
class GamebaseException(
    val domain: String,
    val code: Int,
    message: String?,
    cause: Throwable? = null,
    val detailCode: String? = null,
    val detailMessage: String? = null,
    val extras: JSONObject? = null,
) : Exception(message, cause) {

    fun toJsonString(): String {
        val json = JSONObject()
            .put("domain", domain)
            .put("code", code)
            .put("message", message)
        if (detailCode != null || detailMessage != null) {
            json.put("extras", JSONObject().put("detailCode", detailCode).put("detailMessage", detailMessage))
        }
        if (extras != null) json.put("data", extras)
        return json.toString()
    }

    override fun toString(): String = toJsonString()
}

class ProviderNotFoundException(message: String) : Exception(message)

object GamebaseError {
    private val MESSAGES = mapOf(
        1 to "Not initialized.",
        2 to "Not logged in.",
        3 to "Invalid parameter.",
        4 to "Invalid JSON format.",
        7 to "Banned user.",
        101 to "Network is not available.",
        110 to "Server timeout.",
        2001 to "Launching server error.",
        2004 to "Unregistered client version.",
        3009 to "Authentication failed at the IdP.",
        3010 to "Unknown IdP.",
        4001 to "Purchase is not initialized.",
        4002 to "Purchase cancelled by the user.",
        4003 to "Previous purchase is not finished yet.",
        4999 to "Unknown purchase error.",
        5101 to "Push registration failed.",
        8001 to "Server error.",
    )

    private fun messageOf(code: Int): String = MESSAGES[code] ?: "Error($code)"

    @JvmStatic
    fun newError(domain: String, code: Int): GamebaseException =
        GamebaseException(domain, code, messageOf(code))

    @JvmStatic
    fun newError(domain: String, code: Int, cause: Throwable?): GamebaseException =
        GamebaseException(domain, code, messageOf(code), cause)

    @JvmStatic
    @JvmOverloads
    fun newErrorWithAppendMessage(domain: String, code: Int, appendMessage: String?, cause: Throwable? = null): GamebaseException =
        GamebaseException(domain, code, "${messageOf(code)} $appendMessage", cause)

    /** An error that carries a server's or a store's own code and message. */
    @JvmStatic
    @JvmOverloads
    fun newErrorWithDetail(domain: String, code: Int, detailCode: String?, detailMessage: String?, extras: JSONObject? = null): GamebaseException =
        GamebaseException(domain, code, messageOf(code), null, detailCode, detailMessage, extras)
}
