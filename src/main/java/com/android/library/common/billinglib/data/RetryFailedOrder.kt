/*
 * Retries server verification of a stored failed order by its id. It loads the saved PurchaseInfo
 * and passes it to verifyOrder. On a result with data, it resets credits from the converted
 * response, logs the purchase, dismisses loading and hands the purchase to verifyFinish. A result
 * without data calls verifyFailed. On an error, it removes the saved order only for listed codes
 * or roles, then shows a toast and calls verifyFinish. A missing saved order calls
 * verifyFinish(null).
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo

internal fun retryFailedOrder(
    orderId: String,
    openFrom: String,
    dismissLoading: () -> Unit,
    verifyFinish: (PurchaseInfo?) -> Unit,
    verifyFailed: () -> Unit,
){

    IapInfo.getFailedOrderPurchaseInfo(orderId, object : Consumer<PurchaseInfo?> {
        override fun apply(purchaseInfo: PurchaseInfo?) {

            purchaseInfo?.let { failedPurchaseInfo ->
                verifyOrder(failedPurchaseInfo, openFrom, object :
                    Consumer<ApiResult<IapVerifyOrderResponse?>> {
                    override fun apply(result: ApiResult<IapVerifyOrderResponse?>) {
                        val data = result.data
                        // A success result with null data counts as a failure. Loading is not
                        // dismissed on that path, nor anywhere in the error callback.
                        if (data != null) {
                            BillingManager.notifyResetCredits(data.toIapSyncUserInfoResponse())
                            logPurchase(failedPurchaseInfo, openFrom)
                            dismissLoading()
                            verifyFinish.invoke(failedPurchaseInfo)
                        } else {
                            verifyFailed.invoke()
                        }
                    }
                }, object : Consumer<ApiResult<Any?>> {
                    override fun apply(response: ApiResult<Any?>) {

                        // The caller is notified only when the order is removed. Any other error
                        // leaves the order stored and invokes no callback at all.
                        var isRemoved = false

                        // Stop retrying on these server codes or for no-backup credit products
                        if ((response.code == 10034 || response.code == 406 || response.code == 405)) {
                            removeFailedOrder(failedPurchaseInfo.orderId)
                            isRemoved = true
                        } else {

                            val productRole = failedPurchaseInfo.productRole
                            // contains matches a substring, so a role such as "xNobackCreditY"
                            // counts. A null role never matches.
                            if (productRole != null && productRole.contains("NobackCredit")) {
                                removeFailedOrder(failedPurchaseInfo.orderId)
                                isRemoved = true
                            }
                        }

                        if(isRemoved) {
                            showErrorToast(
                                "restore",
                                failedPurchaseInfo,
                                response.code,
                                response.message
                            )
                            // The removed order is passed to verifyFinish just as on success, so
                            // this argument alone does not tell the two cases apart.
                            verifyFinish.invoke(failedPurchaseInfo)
                        }
                    }
                })
            } ?: run {
                // With no saved order for this id, the caller still gets exactly one callback,
                // with null.
                verifyFinish.invoke(null)
            }
        }

    })
}
