// Stand-in for the Gamebase SDK (which can't be had): the SDK's channel to the Gamebase server,
// here the in-process server stand-in (server/GamebaseServer.kt).
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.server.GamebaseServer
import java.util.concurrent.Executors
import org.json.JSONObject

/** One call to the server: its API name and parameters, and how its answer is read. */
abstract class GamebaseRequest<T>(val api: String, val parameters: JSONObject = JSONObject()) {
    /** Reads the server's whole answer (a JSON string); null when it can't be read. */
    abstract fun parse(response: String): T?
}

class GamebaseWebSocket(private val server: GamebaseServer) {
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Sends the request on a background thread. A failed answer (header.isSuccessful false) gives a
     * GamebaseException with the header's resultCode as code and the server's detail; a successful
     * one is parsed by the request.
     */
    fun <T> request(request: GamebaseRequest<T>, callback: (T?, GamebaseException?) -> Unit) {
        executor.execute {
            val response = server.handle(request.api, request.parameters)
            val header = response.getJSONObject("header")
            if (header.getBoolean("isSuccessful")) {
                callback(request.parse(response.toString()), null)
            } else {
                callback(null, GamebaseError.newErrorWithDetail(
                    DOMAIN,
                    header.getInt("resultCode"),
                    header.optString("detailCode", null),
                    header.optString("resultMessage", null),
                    response.optJSONObject("data"),
                ))
            }
        }
    }

    companion object {
        private const val DOMAIN = "com.pridalio.android.gamebase.GamebaseWebSocket"
    }
}
