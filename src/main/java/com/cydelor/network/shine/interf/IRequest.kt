/*
 * Declares blocking download and typed request calls, and wraps each in a suspend function.
 * Without a callback, the wrapper lets a RequestException propagate. With a callback, it prints
 * the stack trace, passes the error to the callback and, for request, returns null.
 */
package com.cydelor.network.shine.interf

import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.exception.RequestException
import java.lang.reflect.Type

interface IRequest {

    @Throws(RequestException::class)
    fun syncDownload(options: RequestOptions)

    @Throws(RequestException::class)
    fun <T> syncRequest(options: RequestOptions, type: Type): T?


    @Throws(RequestException::class)
    suspend fun download(options: RequestOptions, exception: ((RequestException) -> Unit)? = null) = if (exception == null) {
        // The suspend wrappers switch no threads, so the blocking call runs on whatever dispatcher
        // the caller uses.
        syncDownload(options)
    } else {
        try {
            syncDownload(options)
        } catch (t: Throwable) {
            t.printStackTrace()
            exception.invoke(t as RequestException)
        }
    }

    @Throws(RequestException::class)
    suspend fun <T> request(
        options: RequestOptions,
        type: Type,
        exception: ((RequestException) -> Unit)? = null
    ): T? {
        return if (exception == null) {
            syncRequest<T>(options, type)
        } else {
            return try {
                syncRequest<T>(options, type)
            } catch (t: Throwable) {
                t.printStackTrace()
                exception.invoke(t as RequestException)
                // With a callback, the caller gets null instead of an exception.
                null
            }
        }
    }
}
