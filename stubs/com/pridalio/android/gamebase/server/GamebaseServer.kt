// Stand-in for the Gamebase server (a game's server, not rebuilt): launching, members, push, terms, notices, products.
package com.pridalio.android.gamebase.server

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the SDK's calls from its data (see stubs/gamebase-server.json). Members are keyed
 * "provider:idpUserId"; their Gamebase user ids and access tokens are issued here and kept in memory.
 */
class GamebaseServer(private val data: JSONObject) {
    private val members = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val pushSettings = HashMap<String, JSONObject>()

    /** An answer: `{"header":{...}, ...body}`; a failure carries its code, detail code, message and data. */
    @Synchronized
    fun handle(api: String, parameters: JSONObject): JSONObject {
        val p = parameters
        return when (api) {
            "launching.getLaunching" -> launching(p.getString("projectId"), p.getString("appVersion"))
            "auth.idpLogin" -> {
                val provider = p.getString("provider")
                val account = data.getJSONObject("accounts").optJSONObject(provider)
                if (account == null || account.getString("id") != p.optString("idpUserId")) {
                    fail(3009, "UNKNOWN_PROVIDER", "The server does not know the provider '$provider'.")
                } else {
                    member("$provider:${account.getString("id")}", UUID.randomUUID().toString())
                }
            }
            "auth.tokenLogin" -> {
                val key = tokens[p.getString("accessToken")]
                if (key?.startsWith(p.getString("provider") + ":") == true) member(key, p.getString("accessToken"))
                else fail(3102, "INVALID_TOKEN", "The access token is not valid.")
            }
            "auth.logout" -> ok().also { tokens.remove(p.getString("accessToken")) }
            "auth.withdraw" -> {
                val key = tokens[p.getString("accessToken")] ?: return fail(3102, "INVALID_TOKEN", "The access token is not valid.")
                tokens.values.removeAll { it == key }
                members.remove(key)
                pushSettings.remove(key)
                ok()
            }
            "push.register" -> {
                val key = tokens[p.getString("accessToken")] ?: return fail(5101, "INVALID_TOKEN", "The access token is not valid.")
                pushSettings[key] = p
                ok()
            }
            "terms.get" -> ok(JSONObject().put("terms", data.getJSONObject("terms")))
            "imageNotice.list" -> ok(JSONObject().put("imageNotices", data.getJSONArray("imageNotices")))
            "iap.products" -> ok(JSONObject().put("products", data.getJSONArray("products"))
                .put("invalidProducts", data.optJSONArray("invalidProducts") ?: JSONArray()))
            "iap.product" -> products("gamebaseProductId", p.optString("gamebaseProductId")).optJSONObject(0)
                ?.let { ok(JSONObject().put("product", it)) }
                ?: fail(8001, "PRODUCT_NOT_FOUND", "No product '${p.optString("gamebaseProductId")}'.")
            "iap.productsWithMarketItemId" -> ok(JSONObject().put("products", products("marketItemId", p.getString("marketItemId"))))
            else -> fail(8001, "API_NOT_FOUND", "No API '$api'.")
        }
    }

    /** The launching status that the data gives for the app version, with the IAP settings and the customer centre. */
    private fun launching(projectId: String, appVersion: String): JSONObject {
        if (projectId != data.getString("projectId")) return fail(2001, "UNKNOWN_PROJECT", "No project '$projectId'.")
        val status = data.getJSONObject("launching").optJSONObject(appVersion)
            ?: return fail(2004, "UNREGISTERED_CLIENT_VERSION", "The version $appVersion is not registered.",
                JSONObject().put("installUrl", data.getString("installUrl")).put("message", "Install the latest version."))
        return ok(JSONObject().put("launching", JSONObject().put("status", status).put("iap", data.getJSONObject("iap"))
            .put("customerCenterUrl", data.getString("customerCenterUrl"))))
    }

    /** Logs the member in with token (a new member gets a new user id), unless the data bans its IdP account. */
    private fun member(key: String, token: String): JSONObject {
        val userId = members.getOrPut(key) { UUID.randomUUID().toString() }
        val idpUserId = key.substringAfter(':')
        data.getJSONObject("bannedUsers").optJSONObject(idpUserId)?.let {
            return fail(7, "BANNED_MEMBER", it.getString("message"), JSONObject(it.toString()).put("userId", userId))
        }
        tokens[token] = key
        return ok(JSONObject().put("member", JSONObject().put("userId", userId).put("accessToken", token).put("idpUserId", idpUserId)))
    }

    private fun products(field: String, value: String): JSONArray {
        val all = data.getJSONArray("products")
        return JSONArray((0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString(field) == value })
    }

    private fun ok(body: JSONObject = JSONObject()) = body.put("header", header(true, 0, "SUCCESS"))

    private fun fail(code: Int, detailCode: String, message: String, data: JSONObject? = null) =
        JSONObject().put("header", header(false, code, message).put("detailCode", detailCode)).putOpt("data", data)

    private fun header(isSuccessful: Boolean, resultCode: Int, resultMessage: String) =
        JSONObject().put("isSuccessful", isSuccessful).put("resultCode", resultCode).put("resultMessage", resultMessage)

    companion object {
        /** The data file: system property gamebase.server.data, else stubs/gamebase-server.json. */
        @JvmStatic
        fun loadData(): JSONObject =
            JSONObject(File(System.getProperty("gamebase.server.data", "stubs/gamebase-server.json")).readText())
    }
}
