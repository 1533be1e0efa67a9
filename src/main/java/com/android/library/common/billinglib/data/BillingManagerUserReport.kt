/*
 * Callback for a user report request: it clears the in-progress flag, then a null result repeats
 * the report with retryCnt plus one, while any non-null result marks reporting done.
 */
package com.android.library.common.billinglib.data

internal class BillingManagerUserReport(
    private val userId: String,
    private val retryCnt: Int
) : (IapResult?) -> Unit {
    override fun invoke(result: IapResult?) {
        BillingManager.userReportDoing = false

        if (result == null) {
            BillingManager.userReport(userId, retryCnt + 1)
        } else {
            BillingManager.userReportDone = true
        }
    }
}
