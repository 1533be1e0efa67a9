/*
 * Wraps one shared Gson instance whose Int adapter turns true/false into 1/0, and offers list,
 * object and string conversions through it.
 */
package com.android.library.common.billinglib.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import java.lang.reflect.Type

/**
 * Json解析自定义
 * 解析boolean和整数
 */

object GsonUtil {
    private val GSON: Gson = GsonBuilder()
        .registerTypeAdapter(Int::class.java, IntDefaultAdapter())
        .create()

    fun <T> parseArray(json: String?, clazz: Class<T>): MutableList<T>? {
        var list: MutableList<T>? = null
        if (json != null) {
            // The type built from MutableList and clazz tells Gson the element type, which clazz
            // alone cannot carry through a generic list.
            val type = ParameterizedTypeImpl(MutableList::class.java, arrayOf<Type>(clazz))
            try {
                // Only JsonParseException is caught; the method then returns null, the same as for
                // null input.
                list = GSON.fromJson(json, type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }
        }
        return list
    }

    fun <T> parseObject(json:String?, clazz:Class<T>):T?{
        var bean:T? =null
        if(json!=null){
            try {
                bean = GSON.fromJson(json, clazz)
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }
        }
        return bean
    }

    fun toJsonString(data: Any): String {
        return GSON.toJson(data)
    }
}
