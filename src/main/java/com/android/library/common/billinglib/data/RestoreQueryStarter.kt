/*
 * Starts a restore by taking a key for the activity and asking BillingManager for purchased
 * subscriptions under that key. The same key goes into RestoreQueryCallback, so the callback can
 * remove the matching pending-query entry when the result arrives.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.PurchaseInfo

internal class RestoreQueryStarter(
    private val activity: FragmentActivity,
    private val restoreSuccess: ((List<PurchaseInfo>) -> Unit)?,
    private val openFrom: String,
    private val noProductRestore: (() -> Unit)?,
    private val defaultLaunch: Boolean,
    private val enableToast: Boolean
) : () -> Unit {
    override fun invoke() {
        val key = BillingManager.key(activity)
        BillingManager.queryPurchasedSubsProduct(
            key,
            RestoreQueryCallback(
                key,
                restoreSuccess,
                openFrom,
                noProductRestore,
                defaultLaunch,
                enableToast,
                activity
            )
        )
    }
}
