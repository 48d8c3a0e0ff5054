/*
 * Serializes any object to a JSON string with one shared Gson instance.
 */
package com.rz.gms.utils

import com.google.gson.Gson

object JsonUtils {
    private val gson = Gson()

    fun GsonString(obj: Any): String {
        return gson.toJson(obj)
    }
}
