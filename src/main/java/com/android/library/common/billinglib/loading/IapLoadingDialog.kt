/*
 * Shows a non-cancelable loading dialog that plays a Lottie animation. Layout and window
 * attributes are set at construction, the animation starts on show and stops on dismiss, and a
 * fullscreen helper runs on every start.
 */
package com.android.library.common.billinglib.loading

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View

import com.airbnb.lottie.LottieAnimationView
import com.android.library.common.billinglib.R
import com.android.library.common.billinglib.tools.DensityUtils

class IapLoadingDialog : Dialog {
    private var loading: LottieAnimationView? = null

    constructor(context: Context) : this(context, 0)

    /**
     * Content view and window attributes are set here, before onCreate, and setCancelable(false)
     * stops the back key from closing the dialog.
     */
    constructor(context: Context, theme: Int) : super(context, R.style.normalDialogStyle) {
        setContentView(R.layout.iap_dialog_loading)
        DensityUtils.setWindowAttributesWithDialog(window)
        setCancelable(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs inside the first super.show(), so by the time show() calls playAnimation
        // the view is already bound.
        loading = findViewById<LottieAnimationView>(R.id.lav_loading)
        findViewById<View>(R.id.cl_loading_container).visibility = View.VISIBLE
        loading?.playAnimation()
    }

    override fun show() {
        // Exceptions from showing or dismissing are swallowed, and the animation call after each
        // still runs.
        try {
            super.show()
        } catch (e: Exception) {
        }
        loading?.playAnimation()
    }

    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Exception) {
        }
        loading?.cancelAnimation()
    }

    override fun onStart() {
        super.onStart()
        DensityUtils.fullscreenImplyHideState(window)
    }

    companion object {
        const val FRAGMENT_MANAGER_TAG = "AdLoadingDialog"
    }
}
