/*
 * Verifies one restored purchase with the server and adds it to the caller's list on success, then
 * may show a success or failure toast on the main thread.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.R
import com.android.library.common.billinglib.toast.ToastWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun verifyRestoredPurchase(
    purchaseInfo: PurchaseInfo,
    openFrom: String,
    successPurchaseInfos: MutableList<PurchaseInfo>,
    defaultLaunch: Boolean,
    enableToast: Boolean,
    activity: FragmentActivity
) {
    val result = BillingManager.verifyPurchaseInfoByService(purchaseInfo, openFrom)
    
    if (result) {
        successPurchaseInfos.add(purchaseInfo)
    }
    // These three early returns skip the toast for default launches, for products that
    // isInappCmType matches, and when toasts are disabled; the list is already updated by then.
    if (defaultLaunch) {
        return
    }
    if (BillingUtil.isInappCmType(BillingManager.skuInfoList, purchaseInfo.productId)) {
        return
    }
    if (!enableToast) {
        return
    }
    withContext(Dispatchers.Main) {
        ToastWrapper.showToast(activity,if (result) R.string.str_success_to_restore_purchase else R.string.str_failed_to_restore_purchase)
    }
}
