package com.ai.bliss

import com.airbnb.lottie.LottieAnimationView
import com.android.library.common.billinglib.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoadingDialogTest {
    @Test
    fun showsFullScreenOverTheActivityUntilDismissed() {
        val shell = Shell()
        assertEquals(listOf("loading showing=true container=visible animating=false size=320x470"), shell.run("loading show"))
        val dialog = ShadowDialog.getLatestDialog()
        val animation = dialog.findViewById<LottieAnimationView>(R.id.lav_loading)
        assertTrue(animation.composition != null && animation.frame > 0)
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        shell.run("loading dismiss")
        assertFalse(dialog.isShowing)
        assertFalse(animation.isAnimating)
    }
}
