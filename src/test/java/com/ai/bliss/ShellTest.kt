package com.ai.bliss

import app.util.AppUtils
import com.adjust.sdk.flutter.AdjustSdk
import com.telvifen.sdk.Live2DPlatformViewPlugin
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import speech.ActivityPlugin
import speech.CommonPlugin
import speech.SpeechPlugin
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun startRegistersThePluginsAndTheLogChannel() {
        val shell = Shell()
        val plugins = shell.activity.flutterEngine.plugins
        listOf(CommonPlugin::class.java, SpeechPlugin::class.java, ActivityPlugin::class.java, Live2DPlatformViewPlugin::class.java)
            .forEach { assertTrue(it.simpleName, plugins.has(it)) }
        assertEquals(listOf("notImplemented"), shell.run("call com.chat/common anything"))
    }

    @Test
    fun logBridgeLogsAndAlwaysRepliesNull() {
        val shell = Shell()
        assertEquals(listOf("log D T hello", "reply null"), shell.run("""call flutter_android_log logD {"tag":"T","msg":"hello"}"""))
        assertEquals(listOf("log E LogUtils unknown log message", "reply null"), shell.run("call flutter_android_log logE {}"))
        assertEquals(listOf("reply null"), shell.run("""call flutter_android_log logW {"tag":"T","msg":"x"}"""))
    }

    @Test
    fun deepLinksReachAdjustTheReporterAndDartFiveSecondsLater() {
        AdjustSdk.openedUrls.clear()
        val shell = Shell("app://open?a=1")
        val later = shell.run("intent app://open?b=2")
        assertTrue(later.contains("log I DeeplinkReporter report: app://open?b=2"))
        assertEquals(listOf("app://open?a=1", "app://open?b=2"), AdjustSdk.openedUrls.map { it.toString() })
        assertTrue(shell.run("intent", "wait 4800").none { it.startsWith("dart") })
        assertEquals(
            listOf("""dart com.chat/common deeplinkCallback {"uri":"app://open?a=1"}""", """dart com.chat/common deeplinkCallback {"uri":"app://open?b=2"}"""),
            shell.run("wait 400").filter { it.startsWith("dart") },
        )
        assertEquals(2, AdjustSdk.openedUrls.size)
    }

    @Test
    fun deferredDeepLinkIsLogged() {
        val shell = Shell()
        val out = shell.run("prefs google.analytics.deferred.deeplink.prefs deeplink app://open?x=1", "prefs google.analytics.deferred.deeplink.prefs deeplink \"\"")
        assertTrue(out.contains("log D DEEPLINK_LISTENER Deep link retrieved: app://open?x=1"))
        assertTrue(out.contains("log D DEEPLINK app://open?x=1"))
        assertTrue(out.contains("log D DEEPLINK Deep link empty"))
    }

    @Test
    fun appUtilsRules() {
        assertTrue(AppUtils.isSameDay(Date()))
        assertFalse(AppUtils.isSameDay(Date(System.currentTimeMillis() - 86_400_000L)))
        assertFalse(AppUtils.isSameDay(null))
        assertFalse(AppUtils.isDifferentHost("https://CMP.example/delivery/appcmp_v5.php", "cmp.example"))
        assertTrue(AppUtils.isDifferentHost("https://other.example/x", "cmp.example"))
        val context = RuntimeEnvironment.getApplication()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        assertTrue(AppUtils.isNetworkConnected(context))
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertFalse(AppUtils.isNetworkConnected(context))
    }
}
