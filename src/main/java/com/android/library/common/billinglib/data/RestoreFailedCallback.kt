/*
 * Runs when a purchase restore fails. It may show a failure toast, then calls the caller's
 * optional failure hook, and then sends an IAPVipServerRestore event tagged with openFrom and
 * status end:restoreFailed.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.R
import com.android.library.common.billinglib.toast.ToastWrapper

internal class RestoreFailedCallback(
    private val defaultLaunch: Boolean,
    private val enableToast: Boolean,
    private val activity: FragmentActivity,
    private val restoreFailed: (() -> Unit)?,
    private val openFrom: String
) : () -> Unit {
    override fun invoke() {
        // The toast shows only for a restore that is not a default launch and has toasts enabled.
        // For example, defaultLaunch=false with enableToast=true shows it, while
        // defaultLaunch=true never does.
        if (!defaultLaunch && enableToast) {
            ToastWrapper.showToast(activity, R.string.str_failed_to_restore_purchase)
        }

        restoreFailed?.invoke()
        IapInfo.sendEvent(
            "IAPVipServerRestore",
            mutableMapOf("from" to openFrom, "status" to "end:restoreFailed")
        )
    }
}
