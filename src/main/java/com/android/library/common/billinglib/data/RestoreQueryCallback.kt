/*
 * Receives the result of the subscription query that RestoreQueryStarter starts. It records that a
 * restore has happened and removes its own entry from the pending-query map. It then runs
 * RestoreResultTask in a new coroutine, so this callback returns without waiting for the result
 * handling.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class RestoreQueryCallback(
    private val key: String,
    private val restoreSuccess: ((List<PurchaseInfo>) -> Unit)?,
    private val openFrom: String,
    private val noProductRestore: (() -> Unit)?,
    private val defaultLaunch: Boolean,
    private val enableToast: Boolean,
    private val activity: FragmentActivity
) : (List<PurchaseInfo>?) -> Unit {
    override fun invoke(purchaseList: List<PurchaseInfo>?) {
        BillingManager.lifecycleCallback.setEverRestoreWhenLaunch(true)
        // Uses the same key that RestoreQueryStarter passed along with the query, so only this
        // query's entry is removed.
        BillingManager.purchaseQueryFinishBlockMap.remove(key)
        // A null result becomes an empty list, which sends RestoreResultTask down the no-product
        // branch.
        val result = purchaseList ?: ArrayList()
        GlobalScope.launch {
            RestoreResultTask(
                result,
                restoreSuccess,
                openFrom,
                noProductRestore,
                defaultLaunch,
                enableToast,
                activity
            ).run()
        }
    }
}
