/*
 * Captures the generic type Response so RequestImpl can pass it to syncRequest.
 */
package com.seltenex.seltenex

import com.google.gson.reflect.TypeToken

import okhttp3.Response

internal class ResponseTypeToken : TypeToken<Response>()
