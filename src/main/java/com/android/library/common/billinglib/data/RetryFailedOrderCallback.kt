/*
 * Routes the result of a failed-order lookup. A found purchase is re-verified by
 * RetryFailedOrderTask on the IO dispatcher. A null result goes straight to
 * RetryFailedOrderEmptyTask on the main dispatcher, which reports failure and dismisses loading.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class RetryFailedOrderCallback(
    private val openFrom: String,
    private val dismissLoading: () -> Unit,
    private val verifyFinish: (PurchaseInfo) -> Unit,
    private val verifyFailed: () -> Unit
) : (PurchaseInfo?) -> Unit {
    override fun invoke(purchaseInfo: PurchaseInfo?) {
        if (purchaseInfo != null) {
            GlobalScope.launch(Dispatchers.IO) {
                RetryFailedOrderTask(purchaseInfo, openFrom, dismissLoading, verifyFinish, verifyFailed).run()
            }
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                RetryFailedOrderEmptyTask(verifyFailed, dismissLoading).run()
            }
        }
    }
}
