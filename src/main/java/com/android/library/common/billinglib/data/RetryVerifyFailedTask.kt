/*
 * Handles a failed re-verification by calling verifyFailed first and then dismissLoading.
 */
package com.android.library.common.billinglib.data

internal class RetryVerifyFailedTask(
    private val verifyFailed: () -> Unit,
    private val dismissLoading: () -> Unit
) {
    fun run() {
        verifyFailed.invoke()
        dismissLoading()
    }
}
