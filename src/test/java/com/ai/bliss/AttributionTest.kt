package com.ai.bliss

import app.trafficsource.ChannelInfo
import app.trafficsource.ChannelListener
import app.trafficsource.Globals
import app.trafficsource.NaturalUserConfig
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import socialmedia.SocialMediaServer

/** A listener beside MainActivity, added while it is: it records what it is told. */
class Recorder : ChannelListener {
    val heard = mutableListOf<ChannelInfo?>()
    override fun onSdkEvent(info: ChannelInfo?) {
        heard += info
    }
}

fun initializer(): NaturalUserConfig =
    Globals::class.java.getDeclaredField("initializer").apply { isAccessible = true }.get(Globals.get()) as NaturalUserConfig

@RunWith(RobolectricTestRunner::class)
class AttributionTest {
    companion object {
        private val server = SocialMediaServer()

        @JvmStatic
        @BeforeClass
        fun pointTheClientAtTheServer() {
            System.setProperty("social.media.url", server.url())
        }

        @JvmStatic
        @AfterClass
        fun stop() = server.close()
    }

    @Test
    fun noLinkNoRecordGivesNullOnce() {
        val shell = Shell()
        val recorder = Recorder().also { Globals.get().addListener(it) }
        assertTrue(initializer().pendingListeners.contains(shell.activity))
        val out = shell.run("wait 10100", "wait 100")
        assertEquals(listOf<ChannelInfo?>(null), recorder.heard)
        assertTrue(out.contains("log D NaturalUserConfig onComplete = null"))
        assertTrue(initializer().pendingListeners.isEmpty())
    }

    @Test
    fun googleDeferredLinkReachesTheListenersAndOtherChannelsDoNot() {
        val shell = Shell()
        val recorder = Recorder().also { Globals.get().addListener(it) }
        val out = shell.run("prefs google.analytics.deferred.deeplink.prefs deeplink \"app://open?channel_id=google&campaign_id=7\"", "wait 500")
        assertTrue(out.contains("log D GoogleAdsSource Deep link changed"))
        assertEquals(listOf(ChannelInfo("google", "7", null, null, "GoogleAdsSource")), recorder.heard)
        assertTrue(initializer().pendingListeners.isEmpty())
        assertTrue(shell.run("wait 10100").none { it.contains("after 10s") })
    }

    @Test
    fun linkOfAnotherChannelGivesNull() {
        val shell = Shell()
        val recorder = Recorder().also { Globals.get().addListener(it) }
        shell.run("prefs google.analytics.deferred.deeplink.prefs deeplink \"app://open?channel_id=bing&campaign_id=7\"", "wait 10100")
        assertEquals(listOf<ChannelInfo?>(null), recorder.heard)
    }

    @Test
    fun facebookLaunchLinkCountsAndARemovedListenerIsNotTold() {
        val shell = Shell("app://open?channel_id=facebook&campaign_id=3")
        val recorder = Recorder().also { Globals.get().addListener(it) }
        val removed = Recorder().also { Globals.get().addListener(it) }
        Globals.get().removeListener(removed)
        shell.run("wait 10100")
        assertEquals(listOf(ChannelInfo("facebook", "3", null, null, "FacebookSource")), recorder.heard)
        assertTrue(removed.heard.isEmpty())
    }

    @Test
    fun precedenceIsSocialThenGoogleThenFacebookThenAdjust() {
        val config = NaturalUserConfig()
        val adjust = ChannelInfo("adjust", "1", null, null, "AdjustSource")
        val facebook = ChannelInfo("facebook", "2", null, null, "FacebookSource")
        val google = ChannelInfo("google", "3", null, null, "GoogleAdsSource")
        assertNull(config.resolveChannel())
        config.adjustSource.result = adjust
        assertEquals(adjust, config.resolveChannel())
        config.facebookSource.result = facebook
        assertEquals(facebook, config.resolveChannel())
        config.googleAdsSource.googleBean = google
        assertEquals(google, config.resolveChannel())
        config.socialMediaSource.kolName = "kol"
        config.socialMediaSource.socialMediaResult = ChannelInfo("", "kol", "", "", "")
        assertEquals("kol", config.resolveChannel()!!.campaign)
    }
}

@RunWith(RobolectricTestRunner::class)
class SocialRecordTest {
    companion object {
        private val server = SocialMediaServer()

        @JvmStatic
        @BeforeClass
        fun recordThisPackage() {
            server.addRecord("com.ai.bliss", "tiktok", "kol1")
            System.setProperty("social.media.url", server.url())
        }

        @JvmStatic
        @AfterClass
        fun stop() = server.close()
    }

    @Test
    fun socialRecordBeatsGoogleLinkAndALateListenerIsAnsweredAtOnce() {
        val shell = Shell()
        val recorder = Recorder().also { Globals.get().addListener(it) }
        shell.run("prefs google.analytics.deferred.deeplink.prefs deeplink \"app://open?channel_id=google&campaign_id=7\"", "wait 10100")
        val tiktok = ChannelInfo("tiktok", "kol1", "", "", "")
        assertEquals(listOf(tiktok), recorder.heard)
        val late = Recorder().also { Globals.get().addListener(it) }
        assertEquals(listOf(tiktok), late.heard)
    }
}

@RunWith(RobolectricTestRunner::class)
class SocialServerDownTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun pointTheClientAtAClosedServer() {
            val server = SocialMediaServer()
            System.setProperty("social.media.url", server.url())
            server.close()
        }
    }

    @Test
    fun failureCountsAsAnAnswerAndResolutionCompletes() {
        val shell = Shell()
        val recorder = Recorder().also { Globals.get().addListener(it) }
        shell.run("wait 10100")
        assertEquals(0, initializer().socialMediaSource.hasRecordStatus)
        assertEquals(listOf<ChannelInfo?>(null), recorder.heard)
    }
}
