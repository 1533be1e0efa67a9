/*
 * Completes a successful re-verification. It logs the purchase with openFrom, dismisses the
 * loading state, and then passes the purchase to verifyFinish.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.PurchaseInfo

internal class RetryVerifyFinishTask(
    private val purchaseInfo: PurchaseInfo,
    private val openFrom: String,
    private val dismissLoading: () -> Unit,
    private val verifyFinish: (PurchaseInfo) -> Unit
) {
    fun run() {
        BillingManager.mBillingClient.logPurchase(purchaseInfo, openFrom)
        dismissLoading()
        verifyFinish.invoke(purchaseInfo)
    }
}
