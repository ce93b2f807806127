package com.zalvavik.zalvavik.utils

import com.google.gson.Gson

/**
 * JSON parsing helper; malformed input throws JsonSyntaxException to the caller.
 */
object GsonUtils {

    private val gson = Gson()

    @JvmStatic
    fun <T> getObject(json: String?, clazz: Class<T>): T? {
        // A null or empty json returns null rather than throwing.
        return gson.fromJson(json, clazz)
    }
}
