// Stand-in for the Gamebase SDK (which can't be had): JSON value objects, read and written with Gson.
package com.pridalio.android.gamebase.base

import com.google.gson.Gson

open class ValueObject {
    fun toJsonString(): String = GSON.toJson(this)

    override fun toString(): String = toJsonString()

    companion object {
        private val GSON = Gson()

        @JvmStatic
        fun <T> fromJson(json: String, type: Class<T>): T = GSON.fromJson(json, type)
    }
}
