/*
 * Wraps Gson: toJson serializes and logs the result at debug level; the reified inline fromJson
 * builds a TypeToken so generic targets keep their type arguments.
 */
package com.yh.album.models

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.yh.album.basic.utils.LogUtils

object JsonUtil {
    fun toJson(any: Any): String {
        val result = Gson().toJson(any)
        LogUtils.logDebug("JsonUtil", result)
        return result
    }

    inline fun <reified T> fromJson(json: String): T {
        val gson = Gson()
        val type = object : TypeToken<T>() {

        }.type
        return gson.fromJson<T>(json, type)
    }
}
