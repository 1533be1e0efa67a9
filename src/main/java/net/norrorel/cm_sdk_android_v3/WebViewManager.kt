/*
 * Hosts the consent page in an Android WebView and turns the page's JavaScript calls into results
 * for the app. createWebView must run first so that loadConsentURL has a view to load into.
 * loadConsentURL stores the use case and completion, and when the page finishes loading,
 * injectJavaScript defines window functions that post back through the AndroidSDK bridge. Bridge
 * messages are moved to the main thread and routed to consent, open or error handling, which saves
 * data, notifies the delegate and resolves the stored completion through executeCompletion.
 * cancelOperations, injection retries and performRetry cover the paths where no message arrives.
 */
package net.norrorel.cm_sdk_android_v3

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import java.lang.ref.WeakReference

/**
 * WebViewManager handles the interaction between the WebView and the app.
 */
@Keep
internal class WebViewManager(
    private val userPreferences: CMPUserPreferencesService,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main),
    private val networkMonitor: NetworkMonitor
) {

    /**
     * Shared by parsing in handleConsentMessage and re-encoding in handleConsentReceived;
     * isLenient lets the parser accept input strict JSON rejects, such as unquoted strings.
     */
    private val json: Json by lazy {
        Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
    }

    // WebView and request state
    private var webView: WebView? = null
    /**
     * Set by loadConsentURL and cleared once invoked by executeCompletion or cancelOperations, so
     * later messages find nothing to call.
     */
    private var completionHandler: ((Result<Boolean>) -> Unit)? = null
    /**
     * Picks the branch in handleConsentMessage and handleOpenMessage; it is null after a
     * completion or cancel, which handleOpenMessage treats like any use case other than the two
     * check ones.
     */
    private var currentUseCase: UseCase? = null
    private var currentUrl: String? = null

    // Delegate for events
    var delegate: WebViewManagerDelegate? = null

    // Retry manager for JavaScript injection
    internal var retryManager: RetryManager? = null

    /**
     * Exposed to page scripts as the AndroidSDK object; only methods marked JavascriptInterface
     * can be called from JavaScript.
     */
    internal inner class AndroidSdkBridge {
        @JavascriptInterface
        fun postMessage(type: String, message: String) {
            Log.d("CMPWebViewManager", "Received message: type=$type, message=$message")
            // Bridge calls arrive on a WebView background thread, so handling is posted to the
            // main thread, where the WebView and these fields are used. Types other than the three
            // below are dropped.
            coroutineScope.launch(Dispatchers.Main) {
                when (type) {
                    "consent" -> handleConsentMessage(message)
                    "open" -> handleOpenMessage()
                    "error" -> delegate?.didReceiveError(message)
                }
            }
        }
    }

    /**
     * Creates and initializes a WebView.
     */
    @SuppressLint("SetJavaScriptEnabled") // Suppress the SetJavaScriptEnabled warning
    fun createWebView(activityRef: WeakReference<Activity>): WebView? {
        Log.d("CMPWebViewManager", "Creating WebView")

        // A weak reference lets the activity be collected; if it already has been, no view is made
        // and any existing webView is left as it is.
        val activity = activityRef.get()
        if (activity == null) {
            Log.e("CMPWebViewManager", "Activity reference is null, cannot create WebView")
            return null
        }

        // An existing view is reused only while attached to a window; a detached one is replaced
        // by a fresh view with its own bridge and client.
        if (webView == null || webView?.isAttachedToWindow == false) {
            webView = WebView(activity).apply {
                // JavaScript must be on for the injected functions and bridge calls to work; DOM
                // storage lets the page use localStorage.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true

                // Add JavaScript interface
                addJavascriptInterface(AndroidSdkBridge(), "AndroidSDK")

                // Set up WebViewClient
                webViewClient = createWebViewClient()
            }
        }

        return webView
    }

    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning true tells the WebView the delegate's callback took the link and it
                // must not load it; with no delegate or callback, a null url or a thrown
                // exception, the result is false and the WebView navigates itself.
                return if (url != null) {
                    try {
                        delegate?.onClickLinkCallback?.onClickLink(url) ?: false
                    } catch (e: Exception) {
                        delegate?.didReceiveError("Error handling URL: ${e.message}")
                        false
                    }
                } else {
                    false
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.d("CMPWebViewManager", "Page started loading: $url")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d("CMPWebViewManager", "Page finished loading: $url")
                // Runs after every finished load, including reloads from performRetry, because a
                // new page loses the previous window's globals.
                injectJavaScript()
            }

            /**
             * This overload fires for failing subresources as well as the main page, and each
             * failure goes to the delegate; the stored completion is not resolved here.
             */
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                Log.e("WebViewManager", "Error loading page: ${error?.description}")
                delegate?.didReceiveError("Error loading page: ${error?.description}")
            }
        }
    }

    /**
     * Loads the consent URL and remembers the use case and completion for it.
     */
    fun loadConsentURL(url: String, useCase: UseCase, completion: (Result<Boolean>) -> Unit) {
        try {
            Log.d("CMPWebViewManager", "Loading URL: $url")
            currentUrl = url
            currentUseCase = useCase
            completionHandler = completion
            // With no WebView created yet, nothing loads and the stored completion waits for
            // cancelOperations or a later message.
            webView?.loadUrl(url)
        } catch (e: Exception) {
            Log.e("CMPWebViewManager", "Error loading consent URL", e)
            delegate?.didReceiveError("Failed to load URL: ${e.message}")
            completion(Result.failure(e))
        }
    }

    /**
     * Stops all ongoing operations.
     */
    fun cancelOperations() {
        try {
            webView?.apply {
                stopLoading()
            }

            // Call completion handler with cancellation only if provided
            completionHandler?.let { handler ->
                try {
                    // Invoked directly rather than through executeCompletion, so the handler runs
                    // before this method returns; a throwing handler is logged without stopping
                    // the cleanup below.
                    handler(Result.failure(Exception("Operation cancelled")))
                } catch (e: Exception) {
                    Log.w("CMPWebViewManager", "Error invoking completion handler during cancellation: ${e.message}")
                }
            }

            // Cleanup state
            completionHandler = null
            currentUseCase = null

            retryManager?.reset()
        } catch (e: Exception) {
            Log.e("CMPWebViewManager", "Error cancelling operations", e)
            // Ensure cleanup even if error occurs
            completionHandler = null
            currentUseCase = null
        }
    }

    /**
     * Checks only for null; since nothing in this class assigns null, it is true only before the
     * first successful createWebView.
     */
    fun isWebViewDestroyed(): Boolean {
        return webView == null
    }

    private fun injectJavaScript() {
        Log.d("CMPWebViewManager", "Injecting JavaScript")
        // cmpToSDK_sendStatus copies the consent string into the page's object as cmpString and
        // posts it as JSON, cmpToSDK_showConsentLayer posts an open message, and window.onerror
        // forwards script errors as JSON text straight to delegate.didReceiveError.
        val jsCode = """
            (function() {
                window.cmpToSDK_sendStatus = function(consent, jsonObject) {
                    jsonObject.cmpString = consent;
                    AndroidSDK.postMessage('consent', JSON.stringify(jsonObject));
                };
                window.cmpToSDK_showConsentLayer = function() {
                    AndroidSDK.postMessage('open', 'true');
                };
                window.onerror = function(message, source, lineno, colno, error) {
                    AndroidSDK.postMessage('error', JSON.stringify({
                        message: message,
                        source: source,
                        lineno: lineno,
                        colno: colno,
                        error: error ? error.toString() : null
                    }));
                };
            })();
        """

        // The wrapper function returns nothing, which evaluateJavascript reports as the string
        // null; any other result goes to retryManager, and when it reports failure, handleFailure
        // resolves the completion with an error. Without a retryManager a bad result is only
        // logged.
        webView?.evaluateJavascript(jsCode) { result ->
            Log.d("CMPWebViewManager", "JavaScript injection result: $result")
            if (result == "null") { // Default success response
                Log.d("CMPWebViewManager", "JavaScript injected successfully.")
                retryManager?.reset() // Reset the retry manager on success
            } else {
                Log.d("CMPWebViewManager", "Error injecting JavaScript: $result")
                retryManager?.retry { success ->
                    if (!success) {
                        handleFailure(Exception("Failed to inject JavaScript"))
                    }
                }
            }
        }
    }


    /**
     * Retries loading in the WebView on the main thread and reports whether that was possible.
     */
    fun performRetry(completion: (Boolean) -> Unit) {
        try {
            // The reference is read now on the calling thread, while the reload runs later on the
            // main thread, where WebView calls must be made; the reload leads to onPageFinished
            // and so a new injection.
            val webView = this.webView
            coroutineScope.launch(Dispatchers.Main) {
                if (webView != null) {
                    webView.reload()
                    completion(true)
                } else {
                    completion(false)
                }
            }
        } catch (e: Exception) {
            // Only failures in launching reach this block; completion(true) means the reload was
            // started, not that the page loaded.
            Log.e("CMPWebViewManager", "Retry failed", e)
            completion(false)
        }
    }

    private fun handleFailure(error: Exception) {
        // Reports to the delegate first, then queues the failure for the stored completion, with a
        // fallback text when the exception has no message.
        coroutineScope.launch(Dispatchers.Main) {
            delegate?.didReceiveError(error.message ?: "Unknown error occurred")
            executeCompletion(Result.failure(error))
        }
    }

    private fun handleConsentMessage(message: String) {
        runCatching {
            Log.d("CMPWebViewManager", "Received consent message")
            val jsonElement = json.parseToJsonElement(message)
            // Anything other than a JSON object throws here and lands in onFailure.
            val jsonObject = jsonElement.jsonObject
            // content drops the JSON quoting, so a page value "ab" arrives here as ab. A JSON null
            // gives the text null instead of throwing. A missing key or a non-primitive throws.
            val consent = jsonObject["cmpString"]?.jsonPrimitive?.content ?: throw IllegalArgumentException("Invalid consent format")

            // A dry check only learns that consent data came back: the completion gets false and
            // nothing is saved or sent to the delegate.
            if (currentUseCase == UseCase.PERFORM_DRY_CHECK_CONSENT) {
                executeCompletion(Result.success(false))
            } else {
                handleConsentReceived(consent, jsonObject)
            }
        }.onFailure { error ->
            Log.e("WebViewManager", "Consent message processing failed", error)
            // Failures are reported to the delegate but leave the completion pending.
            delegate?.didReceiveError("Consent processing error: ${error.message}")
        }
    }

    private fun handleConsentReceived(consent: String, jsonObject: JsonObject) {
        try {
            // Stores the whole object, including the cmpString field the page script added, as
            // JSON text beside the bare consent string.
            val consentData = json.encodeToString(JsonObject.serializer(), jsonObject)
            userPreferences.saveConsentData(consentData, consent)
            // Because executeCompletion posts a new main-thread coroutine, this delegate call runs
            // before the completion handler does.
            delegate?.didReceiveConsentMessage(consent, jsonObject.toMap())
            executeCompletion(Result.success(false))
        } catch (e: Exception) {
            // A failure in saving or in the delegate skips executeCompletion, so the completion
            // stays pending.
            delegate?.didReceiveError("Error handling consent: ${e.message}")
        }
    }

    private fun handleOpenMessage() {
        runCatching {
            Log.d("CMPWebViewManager", "Received open message")
            // For the two check use cases the completion gets true and the delegate is not told;
            // any other use case, or none, gets false plus didReceiveOpenMessage, which runs
            // before the queued completion.
            if (currentUseCase != UseCase.CHECK_CONSENT && currentUseCase != UseCase.PERFORM_DRY_CHECK_CONSENT) {
                executeCompletion(Result.success(false))
                delegate?.didReceiveOpenMessage()
            } else {
                executeCompletion(Result.success(true))
            }
        }.onFailure { error ->
            Log.e("WebViewManager", "Consent message processing failed", error)
            delegate?.didReceiveError("Consent processing error: ${error.message}")
        }
    }

    private fun executeCompletion(result: Result<Boolean>) {
        // The handler is read when the coroutine runs, not when this is called, and clearing it
        // with the use case leaves later messages nothing to complete.
        coroutineScope.launch(Dispatchers.Main) {
            completionHandler?.invoke(result)
            completionHandler = null
            currentUseCase = null
        }
    }
    private fun JsonObject.toMap(): Map<String, Any?> =
        entries.associate { (key, value) -> key to value.toAny() }

    /**
     * JSON null becomes an empty string. Primitives are tried as Int, then Boolean, then Double:
     * 42 gives Int 42, true gives Boolean, 3.5 and 10000000000 (too large for Int) give Double,
     * and a quoted "42" stays the String 42.
     */
    private fun JsonElement.toAny(): Any? = when (this) {
        JsonNull -> ""
        is JsonObject -> this.toMap()
        is JsonArray -> this.map { it.toAny() }
        is JsonPrimitive -> when {
            isString -> content
            intOrNull != null -> int
            booleanOrNull != null -> boolean
            doubleOrNull != null -> double
            else -> content
        }
    }

    /**
     * Converts a parsed element into plain Kotlin values, recursing through objects and arrays.
     */
    private fun convertElement(element: JsonElement): Any? {
        return when (element) {
            is JsonPrimitive -> convertPrimitive(element)
            is JsonObject -> convertJsonObjectToMap(element)
            is JsonArray -> element.map { convertElement(it) }
            JsonNull -> null
        }
    }

    private fun convertJsonObjectToMap(jsonObject: JsonObject): Map<String, Any> {
        return buildMap {
            for ((key, value) in jsonObject) {
                // A null result is stored as the JsonNull object, since the map's values are
                // non-null.
                put(key, convertElement(value) ?: JsonNull)
            }
        }
    }

    /**
     * Unlike toAny, Long is tried before Double and Boolean comes last, so 10000000000 becomes
     * Long 10000000000 here instead of a Double.
     */
    private fun convertPrimitive(primitive: JsonPrimitive): Any? {
        return when {
            primitive.isString -> primitive.content
            primitive.intOrNull != null -> primitive.int
            primitive.longOrNull != null -> primitive.long
            primitive.doubleOrNull != null -> primitive.double
            primitive.booleanOrNull != null -> primitive.boolean
            else -> primitive.content  // Fallback to string for unknown primitive types
        }
    }
}
