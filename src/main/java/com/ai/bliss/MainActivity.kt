/*
 * Flutter host activity that handles incoming deep links, registers plugins and a log channel, and
 * observes deferred deep links. handleIntent runs from both onCreate and onNewIntent. It reports
 * each link and, once configureFlutterEngine has stored the engine, forwards it to Dart after a
 * delay. Listeners on Globals and on the deferred-link preferences are added in onStart and
 * removed in onStop. Those preferences are loaded in onCreate, so they exist before onStart runs.
 * onSdkEvent is an empty ChannelListener callback.
 */
package com.ai.bliss

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import com.adjust.sdk.flutter.AdjustSdk
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import app.trafficsource.ChannelInfo
import app.trafficsource.ChannelListener
import app.trafficsource.Globals
import speech.ActivityPlugin
import speech.CommonPlugin
import speech.DeeplinkReporter
import speech.SpeechPlugin
import java.util.Timer
import java.util.TimerTask

class MainActivity : FlutterFragmentActivity(), ChannelListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set only in configureFlutterEngine. While it is null, handleIntent reports the link but does
     * not notify Dart.
     */
    private var engine: FlutterEngine? = null
    /**
     * Intents without data are ignored. Otherwise the link goes to AdjustSdk and DeeplinkReporter,
     * then to Dart on channel "com.chat/common" under the key "uri".
     */
    fun handleIntent(intent: Intent) {
        val data = intent.data
        if (data != null) {
            Log.d("[Adjust-deeplink]", data.toString())
            AdjustSdk.appWillOpenUrl(data, this)

            DeeplinkReporter.report(data.toString())
            if (engine != null) {
                Log.d("[Adjust-deeplink]", "2")

                val channel = MethodChannel(engine!!.dartExecutor.binaryMessenger, "com.chat/common")
                val params: Map<String, String> = mapOf("uri" to data.toString())
                // Each call starts a new Timer that waits 5000 ms and then hops to the UI thread
                // to invoke the channel.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        runOnUiThread(DeeplinkCallback(channel, params))
                    }
                }, 5000)
            }
        }
    }

    /**
     * Preferences file for deferred deep links. Changes to it reach onSharedPreferenceChanged only
     * between onStart and onStop.
     */
    var deferredPrefs: SharedPreferences? = null

    /**
     * A null link logs the failure message and an empty one logs "Deep link empty"; any other
     * value is logged as is.
     */
    private fun logDeeplink(deeplink: String?) {
        var msg = deeplink
        when {
            deeplink == null -> {
                msg = "The deep link retrieval failed"
            }
            deeplink.isEmpty() -> {
                msg = "Deep link empty"
            }
        }
        Log.d("DEEPLINK", msg)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        engine = flutterEngine
        flutterEngine.plugins.add(CommonPlugin())
        flutterEngine.plugins.add(SpeechPlugin(flutterEngine))
        flutterEngine.plugins.add(ActivityPlugin(this))

        // Dart log bridge. A missing tag falls back to "LogUtils" and a missing message to a
        // placeholder. Unknown methods are not logged, but every call still replies success(null).
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flutter_android_log").setMethodCallHandler { call, result ->
            val tag = call.argument<String>("tag") ?: "LogUtils"
            val msg = call.argument<String>("msg") ?: "unknown log message"
            when (call.method) {
                "logD" -> Log.d(tag, msg)
                "logE" -> Log.e(tag, msg)
            }
            result.success(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Globals.get().attach(this)
        handleIntent(intent)
        deferredPrefs = getSharedPreferences("google.analytics.deferred.deeplink.prefs", MODE_PRIVATE)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onSdkEvent(info: ChannelInfo?) {

    }

    /**
     * Runs on any key change in the file, not only "deeplink". The timestamp is stored as raw
     * double bits in a long and decoded here.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null) return
        val deeplink = sharedPreferences.getString("deeplink", null)
        val timestamp = java.lang.Double.longBitsToDouble(sharedPreferences.getLong("timestamp", 0))
        Log.d("DEEPLINK_LISTENER", "Deep link retrieved: $deeplink")
        logDeeplink(deeplink)
    }

    /**
     * Paired with onStop so that neither listener stays registered while the activity is stopped.
     */
    override fun onStart() {
        super.onStart()

        Globals.get().addListener(this) // 监听渠道回调
        deferredPrefs?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        super.onStop()
        Globals.get().removeListener(this) // 停止监听渠道回调
        deferredPrefs?.unregisterOnSharedPreferenceChangeListener(this)
    }

    companion object
}
