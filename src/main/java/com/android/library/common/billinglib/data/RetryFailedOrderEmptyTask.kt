/*
 * Handles a lookup that found no purchase by calling verifyFailed and then dismissLoading.
 */
package com.android.library.common.billinglib.data

internal class RetryFailedOrderEmptyTask(
    private val verifyFailed: () -> Unit,
    private val dismissLoading: () -> Unit
) {
    fun run() {
        verifyFailed.invoke()
        dismissLoading()
    }
}
