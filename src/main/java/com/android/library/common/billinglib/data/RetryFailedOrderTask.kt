/*
 * Re-verifies a purchase order through CreditsGrantUtils and waits for a yes-or-no answer.
 * RetryFailedOrderCallback starts it on the IO dispatcher. Either outcome switches to the main
 * dispatcher before running the finish task or the failure task.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RetryFailedOrderTask(
    private val purchaseInfo: PurchaseInfo,
    private val openFrom: String,
    private val dismissLoading: () -> Unit,
    private val verifyFinish: (PurchaseInfo) -> Unit,
    private val verifyFailed: () -> Unit
) {
    suspend fun run() {
        if (CreditsGrantUtils.requestVerifyPurchaseOrder(purchaseInfo, openFrom)) {
            withContext(Dispatchers.Main) {
                RetryVerifyFinishTask(purchaseInfo, openFrom, dismissLoading, verifyFinish).run()
            }
        } else {
            withContext(Dispatchers.Main) {
                RetryVerifyFailedTask(verifyFailed, dismissLoading).run()
            }
        }
    }
}
