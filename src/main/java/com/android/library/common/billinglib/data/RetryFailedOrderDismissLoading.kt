/*
 * Function object matching the dismissLoading parameter of retryFailedOrder. It dismisses the
 * dialog only if one was given and it is showing, so a null dialog or a repeated call does
 * nothing.
 */
package com.android.library.common.billinglib.data

import android.app.Dialog

internal class RetryFailedOrderDismissLoading(
    private val loadingDialog: Dialog?,
) : () -> Unit {
    override fun invoke() {
        loadingDialog?.let { loadingDialog ->
            if (loadingDialog.isShowing) {
                loadingDialog.dismiss()
            }
        }
    }
}
