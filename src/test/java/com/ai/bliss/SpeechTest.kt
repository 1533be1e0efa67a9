package com.ai.bliss

import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val shell = Shell()
    private val file = File.createTempFile("rec", ".pcm").apply { delete() }

    private fun replies(vararg commands: String) = shell.run(*commands).filter { !it.startsWith("log ") }

    private fun start(extra: String = "") =
        replies("""call com.chat/stt start {"token":"t","savePath":"${file.path}"$extra}""")

    @Test
    fun startHearStopGivesTheTextAndTheRecording() {
        assertEquals(listOf("""reply {"resultText":"","error":"","isSuccess":true}"""), start(""","languageCode":"de""""))
        shell.run("wait 300", "hear hallo welt", "hear wie geht es")
        assertEquals(listOf("""reply {"resultText":"hallo welt wie geht es","error":"","isSuccess":true}"""), replies("call com.chat/stt stop"))
        assertTrue(file.length() > 0)
    }

    @Test
    fun stopBranches() {
        assertEquals(listOf("""reply {"resultText":"","error":"reco is not start","isSuccess":false}"""), replies("call com.chat/stt stop"))
        start()
        assertEquals(listOf("""reply {"resultText":"","error":"","isSuccess":false}"""), replies("call com.chat/stt stop"))
    }

    @Test
    fun secondStartRestartsAndAnswersOnce() {
        start()
        shell.run("hear old")
        assertEquals(1, start().size)
        shell.run("hear new")
        assertEquals(listOf("""reply {"resultText":"new","error":"","isSuccess":true}"""), replies("call com.chat/stt stop"))
    }

    @Test
    fun missingTokenAndUnknownMethod() {
        assertTrue(replies("""call com.chat/stt start {"savePath":"${file.path}"}""").single().startsWith("error error"))
        assertEquals(listOf("notImplemented"), replies("call com.chat/stt pause"))
    }

    @Test
    fun languageMapping() {
        fun languageFor(extra: String): String {
            start(extra)
            val language = runningLanguage()
            replies("call com.chat/stt stop")
            return language
        }
        assertEquals("de-DE", languageFor(""","languageCode":"de""""))
        assertEquals("en-US", languageFor(""","languageCode":"it""""))
        Locale.setDefault(Locale.JAPAN)
        assertEquals("ja-JP", languageFor(""))
    }

    private fun runningLanguage(): String {
        val field = SpeechRecognizer::class.java.getDeclaredField("running").apply { isAccessible = true }
        return (field.get(null) as SpeechRecognizer).speechRecognitionLanguage
    }
}
