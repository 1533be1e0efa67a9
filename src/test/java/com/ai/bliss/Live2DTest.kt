package com.ai.bliss

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class Live2DTest {
    private val shell = Shell()
    private val channel = "com.telvifen.sdk/flutter_live2d"

    private fun call(method: String, args: String = "") = shell.run("call $channel $method $args").filter { !it.startsWith("log ") }

    @Test
    fun viewOpensAndModelIsReadThroughTheRenderer() {
        assertEquals(listOf("view com.telvifen.sdk/android_view 1 created"), shell.run("view com.telvifen.sdk/android_view 1").filter { it.startsWith("view") })
        val dir = createTempDir()
        File(dir, "m.model3.json").writeText("{}")
        val out = shell.run("""call $channel loadModel {"directory":"${dir.path}/","fileName":"m.model3.json"}""")
        assertTrue(out.contains("log D GLRenderer handleLoadFile: filePath: ${dir.path}/m.model3.json"))
        assertEquals("reply null", out.last())
        listOf(
            "setBackground" to """{"path":"/bg.png"}""", "playExpression" to """{"name":"smile"}""",
            "touchEvent" to """{"eventName":"touchDown","pointX":1.0,"pointY":2.0}""",
            "touchEvent" to """{"eventName":"touchMove","pointX":3.0,"pointY":4.0}""",
            "touchEvent" to """{"eventName":"touchUp","pointX":3.0,"pointY":4.0}""",
            "stopPlayMotion" to "", "onAppPaused" to "", "onAppResumed" to "", "onAppInactive" to "",
        ).forEach { (method, args) -> assertEquals(method, listOf("reply null"), call(method, args)) }
        assertEquals(listOf("notImplemented"), call("spin"))
    }

    @Test
    fun playedMotionFinishesAtOnce() {
        shell.run("view com.telvifen.sdk/android_view 1")
        val out = call("playMotion", """{"group":"Idle","index":0,"priority":2}""") + shell.run("wait 200")
        assertEquals("reply null", out.first())
        assertEquals(listOf("""dart $channel onMotionFinished {"motionName":"Idle","index":"0","priority":"2"}"""), out.filter { it.startsWith("dart") })
    }

    @Test
    fun lipSyncSoundReportsReadyThenEnd() {
        val wav = File.createTempFile("tone", ".wav")
        writeWav(wav, 0.3)
        shell.run("view com.telvifen.sdk/android_view 1")
        assertEquals(listOf("reply null"), call("playSoundWithLipSync", """{"path":"${wav.path}"}"""))
        assertEquals(listOf("dart $channel onPlayBackReady null", "dart $channel onPlaybackEnd null"), shell.run("wait 800").filter { it.startsWith("dart") })
        assertEquals(listOf("reply null"), call("stopSoundWithLipSync"))
    }

    @Test
    fun disposingAnOlderViewLeavesTheNewerOneWorking() {
        shell.run("view com.telvifen.sdk/android_view 1")
        shell.run("view com.telvifen.sdk/android_view 2")
        assertEquals("reply null", shell.run("""call flutter/platform_views dispose {"id":1}""").last())
        val dir = createTempDir()
        File(dir, "m.model3.json").writeText("{}")
        assertTrue(shell.run("""call $channel loadModel {"directory":"${dir.path}/","fileName":"m.model3.json"}""")
            .containsAll(listOf("log D GLRenderer handleLoadFile: filePath: ${dir.path}/m.model3.json", "reply null")))
        val out = call("playMotion", """{"group":"Tap","index":1,"priority":3}""") + shell.run("wait 200")
        assertEquals(listOf("""dart $channel onMotionFinished {"motionName":"Tap","index":"1","priority":"3"}"""), out.filter { it.startsWith("dart") })
    }

    @Test
    fun callWithoutALiveViewAnswersNoView() {
        assertEquals(listOf("error NO_VIEW No Live2D view"), call("loadModel", """{"directory":"/","fileName":"x"}"""))
        shell.run("view com.telvifen.sdk/android_view 1")
        shell.run("""call flutter/platform_views dispose {"id":1}""")
        listOf("playExpression" to """{"name":"smile"}""", "onAppResumed" to "").forEach { (method, args) ->
            assertEquals(method, listOf("error NO_VIEW No Live2D view"), call(method, args))
        }
    }

    /** 16-bit mono PCM WAV of a tone. */
    private fun writeWav(f: File, seconds: Double, rate: Int = 44100) {
        val n = (seconds * rate).toInt()
        RandomAccessFile(f, "rw").use { out ->
            fun le32(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
            fun le16(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
            out.writeBytes("RIFF"); le32(36 + n * 2); out.writeBytes("WAVE")
            out.writeBytes("fmt "); le32(16); le16(1); le16(1); le32(rate); le32(rate * 2); le16(2); le16(16)
            out.writeBytes("data"); le32(n * 2)
            out.write(ByteArray(n * 2) { i -> (Math.sin(2 * Math.PI * 440 * (i / 2) / rate) * 8000).toInt().let { s -> if (i % 2 == 0) s else s shr 8 }.toByte() })
        }
    }
}
