/*
 * Bridges an OkHttp Request onto the ShineKit client. request() unpacks the method, URL, headers,
 * query and body into a RequestOptions builder. It then runs the call on an IO coroutine and hands
 * the result or error back on the main thread. ShineKit's shared options are read and changed
 * here, including the package name, event listener and log flag. setLogEnable stores the flag that
 * setProxy restores when it clears or rejects a proxy, so the two interact through enableLog.
 */
package com.seltenex.seltenex

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.cydelor.network.shine.ShineKit
import com.cydelor.network.shine.config.EmptySelteNexEvent
import com.cydelor.network.shine.config.RequestMethod
import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.config.ReturnType
import com.cydelor.network.shine.config.ShineOptions
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.parser.DefaultParser
import com.cydelor.network.shine.utils.ShineLog

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.Response

internal object RequestImpl {

    /**
     * Each request launches one coroutine on this main-bound scope, which switches to IO for the
     * network call.
     */
    private val scope: CoroutineScope = MainScope()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * This is the last value passed to setLogEnable. setProxy writes it back into the ShineKit
     * options whenever no proxy is applied.
     */
    private var enableLog = false

    fun request(
        context: Context,
        request: Request,
        callTimeout: Long,
        connectTimeout: Long,
        readTimeout: Long,
        writeTimeout: Long,
        maxRedirects: Int,
        followRedirects: Boolean,
        redirectCallback: RedirectReceivedCallback,
        responseCallback: Callback,
    ) {
        // 包名为空时使用 context 的包名
        if (ShineKit.getOptions().packageName.isEmpty()) {
            // This runs before the request is built, so ShineKit sees the caller's package name.
            // Once the name is set, later calls skip this step.
            ShineKit.setOptions(
                ShineOptions.Builder(ShineKit.getOptions())
                    .packageName(context.packageName)
                    .build()
            )
        }

        ShineLog.d(msg = "RequestImpl $request, connectionTimeout=${connectTimeout}, readTimeout=${readTimeout}, writeTimeout=$writeTimeout, maxRedirects=$maxRedirects, followRedirects=${followRedirects}")

        // Any other method, such as PATCH or HEAD, is sent as GET.
        val requestMethod = when (request.method) {
            "POST" -> RequestMethod.POST
            "PUT" -> RequestMethod.PUT
            "DELETE" -> RequestMethod.DELETE
            else -> RequestMethod.GET
        }

        // 获取参数
        var baseUrl = request.url.scheme + "://" + request.url.host + ":" + request.url.port
        val path = request.url.encodedPath
        val headersJava = request.headers.toMultimap()
        // Only the first value of each header name is kept, and any repeated values are dropped.
        val headers = headersJava.mapValues { it.value[0] }
        val queryParams = if (request.url.querySize > 0) {
            val params = mutableMapOf<String, String>()
            // A repeated query name keeps its last value, so a=1&a=2 yields a=2. A name with no
            // value maps to an empty string.
            for (i in 0 until request.url.querySize) {
                val key = request.url.queryParameterName(i)
                val value = request.url.queryParameterValue(i) ?: ""
                params[key] = value
            }
            params
        } else {
            null
        }
        val requestBody = request.body

        // The interceptor is built on the caller's thread before the coroutine starts.
        val redirectInterceptor = RedirectInterceptor.generateRedirectInterceptor(maxRedirects, followRedirects, redirectCallback)

        scope.launch(Dispatchers.IO) {
            var response: Response? = null
            var error: Throwable? = null

            try {
                val returnType = ReturnType.RawResponseType

                // The content type is fixed to JSON whatever the body holds, and the retry count
                // is fixed at 3.
                val shineBuilder = RequestOptions.Builder()
                    .requestMethod(requestMethod)
                    .path(path)
                    .contentType("application/json; charset=utf-8")
                    .parserCls(DefaultParser::class)
                    .cipherCls(null)
                    .callTimeout(callTimeout)
                    .connectionTimeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .writeTimeout(writeTimeout)
                    .downloadListener(null)
                    .retryCount(3)

                val interceptors = listOf(
                    redirectInterceptor,
                )

                interceptors.forEach { interceptorCls ->
                    shineBuilder.addInterceptor(interceptorCls)
                }

                if (!baseUrl.isNullOrEmpty()) {
                    shineBuilder.baseUrl(baseUrl)
                }

                if (!headers.isNullOrEmpty()) {
                    shineBuilder.headers(headers)
                }

                if (!queryParams.isNullOrEmpty()) {
                    shineBuilder.queryParams(queryParams)
                }

                if (requestBody != null) {
                    shineBuilder.requestBody(requestBody)
                }

                shineBuilder.returnType(returnType)

                val req = ShineKit.getInstance()
                val options = shineBuilder.build()
                if (!options.downloadSavedPath.isNullOrEmpty()) {
                    req.syncDownload(options)
                    // 下载没有 Response 对象, 此处的转换会抛出异常并走失败回调
                    response = Any() as Response
                } else {
                    // The token supplies the reified Response type, so syncRequest returns the raw
                    // OkHttp Response.
                    val responseTypeToken = ResponseTypeToken()
                    response = req.syncRequest(options, responseTypeToken.type)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                ShineLog.e(msg = "RequestImpl request() exception = $e")
                response = null
                // A RequestException is unwrapped to its inner throwable, so the failure callback
                // sees the underlying error.
                error = if (e is RequestException) e.throwable else e
            }

            // Exactly one of onResponse or onFailure runs, on the main thread. Every failure
            // reaches the callback wrapped in an IOException.
            withContext(Dispatchers.Main) {
                val result = response
                if (result != null) {
                    responseCallback.onResponse(result)
                } else {
                    responseCallback.onFailure(IOException(error))
                }
            }
        }
    }

    fun setEventCallback(callback: SelteNexEventCallback) {
        ShineKit.getOptions().selteNexEvent = object : EmptySelteNexEvent() {
            override fun onEvent(eventName: String, map: Map<String, String>?) {
                // Events are reposted to the main looper, so the callback runs on the main thread
                // whatever thread ShineKit raised them on.
                handler.post {
                    callback.onEvent(eventName, map)
                }
            }
        }
    }

    fun setLogEnable(enableLog: Boolean) {
        this.enableLog = enableLog
        ShineKit.getOptions().isLogEnable = enableLog
    }

    /**
     * For "PROXY myhost:8080", the prefix is stripped and the split gives host myhost and port
     * 8080. These are stored as JVM-wide system properties.
     */
    fun setProxy(proxy: String) {
        // 格式: PROXY host:port
        if (proxy.isEmpty()) {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
            ShineKit.getOptions().isLogEnable = enableLog
            return
        }

        val tmp = proxy.replace("PROXY ", "")
        val split = tmp.split(":")
        // Input that does not split into exactly two parts, such as a missing port or an IPv6
        // address, leaves the proxy properties unchanged and only restores the log flag.
        if (split.size != 2) {
            ShineKit.getOptions().isLogEnable = enableLog
            return
        }

        val host = split[0]
        val port = split[1]

        System.setProperty("http.proxyHost", host)
        System.setProperty("http.proxyPort", port)
        // Applying a proxy turns ShineKit logging on regardless of setLogEnable.
        ShineKit.getOptions().isLogEnable = true
    }
}
