/*
 * Deserializes Int fields leniently, so JSON booleans or non-numeric text become integers instead
 * of failing the parse.
 */
package com.android.library.common.billinglib.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class IntDefaultAdapter : JsonDeserializer<Int> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Int {
        // "true" gives 1 and "false" gives 0, whether sent as boolean or string; text such as
        // "abc" throws NumberFormatException below and gives 0.
        if (json?.asString.equals("true")) {
            return 1
        }
        if (json?.asString.equals("false")) {
            return 0
        }
        try {
            return json!!.asInt
        } catch (e: NumberFormatException) {
            return 0
        }
    }
}
