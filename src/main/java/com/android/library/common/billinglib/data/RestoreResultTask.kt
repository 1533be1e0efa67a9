/*
 * Turns a queried purchase list into a restore outcome. Each purchase that BillingUtil reports as
 * purchased goes to restorePurchasedItem on the IO dispatcher together with a shared result list.
 * Whether that list ends up non-empty decides which hook runs and which IAPVipServerRestore event
 * is sent.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RestoreResultTask(
    private val purchaseList: List<PurchaseInfo>,
    private val restoreSuccess: ((List<PurchaseInfo>) -> Unit)?,
    private val openFrom: String,
    private val noProductRestore: (() -> Unit)?,
    private val defaultLaunch: Boolean,
    private val enableToast: Boolean,
    private val activity: FragmentActivity
) {
    suspend fun run() {
        val purchaseInfoList = ArrayList<PurchaseInfo>()
        if (purchaseList.isNotEmpty()) {
            purchaseList.forEach {
                if (BillingUtil.isPurchased(it.purchase)) {
                    // withContext suspends until each item finishes, so the items are handled one
                    // at a time and the result list is read only after all of them are done.
                    withContext(Dispatchers.IO) {
                        restorePurchasedItem(it, openFrom, purchaseInfoList, defaultLaunch, enableToast, activity)
                    }
                }
            }
        }

        if (purchaseInfoList.isNotEmpty()) {
            restoreSuccess?.invoke(purchaseInfoList)

            val contextMap = mutableMapOf<String, String>("from" to openFrom,"status" to "end:restoreSuccess")
            // Each restored product gets an indexed key. For example, two items add productId0 and
            // productId1 beside from and status.
            purchaseInfoList.forEachIndexed { i, purchaseInfo ->
                val key = "productId$i"
                contextMap[key] = purchaseInfo.productId
            }
            IapInfo.sendEvent("IAPVipServerRestore", contextMap)
        } else {
            noProductRestore?.invoke()
            // Unlike the success and failure events, this one carries only the status and no from
            // entry.
            val contextMap = mutableMapOf<String, String>("status" to "end:noProductRestore")
            IapInfo.sendEvent("IAPVipServerRestore", contextMap)
        }
    }
}
