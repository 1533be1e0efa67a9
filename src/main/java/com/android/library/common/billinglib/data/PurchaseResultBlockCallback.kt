/*
 * Handles the result of one purchase flow. A purchased result is cached, then verified against the
 * server on an IO coroutine. Once verification returns, the purchase leaves the cache, and the
 * matching success or failure callbacks, event and log run on the main thread. Any other result
 * sends a failure event with a reason and passes the response code to the failure callback.
 */
package com.android.library.common.billinglib.data

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.BillingUtil
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PurchaseResultBlockCallback(
    val purchaseFailed: ((Int) -> Unit)?,
    val dismissLoading:()->Unit,
    val openFrom: String,
    val verifyFinish: (PurchaseInfo) -> Unit,
    val skuId: String,
    val verifyFailed:(PurchaseInfo) -> Unit,
) :
    Function3<BillingResult?, Purchase?, PurchaseInfo?, Unit> {

    override fun invoke(
        resultResult: BillingResult?,
        resultPurchase: Purchase?,
        resultPurchaseInfo: PurchaseInfo?
    ) {
        val purchaseInfo = resultPurchaseInfo
        // Only a non-null info whose purchase BillingUtil.isPurchased accepts goes down the verify
        // path; everything else, a user cancel included, counts as a failure.
        if (purchaseInfo != null && BillingUtil.isPurchased(purchaseInfo.purchase)) {
            // The contains check keeps the same info from being cached twice.
            if (!BillingManager.cachedPurchaseInfoList.contains(purchaseInfo)) {
                BillingManager.cachedPurchaseInfoList.add(purchaseInfo)
            }
            // GlobalScope ties the verification to no lifecycle, so it runs on even if the calling
            // screen is gone.
            GlobalScope.launch(Dispatchers.IO) {
                val verifySuccess = CreditsGrantUtils.requestVerifyPurchaseOrder(purchaseInfo, openFrom)
                // Removed whatever the outcome, so a purchase drops out of the cache as soon as
                // its verification returns, pass or fail.
                BillingManager.cachedPurchaseInfoList.remove(purchaseInfo)
                if (verifySuccess) {
                    // 汇报成功才处理
                    withContext(Dispatchers.Main) {
                        BillingManager.mBillingClient.logPurchase(purchaseInfo, openFrom)
                        dismissLoading()
                        IapInfo.sendEvent(
                            "IapPurchaseStep3", mutableMapOf(
                                "productId" to skuId,
                                "time" to System.currentTimeMillis().toString(),
                                "verifyFinish" to "verifyFinish",
                                "from" to openFrom
                            )
                        )
                        verifyFinish(purchaseInfo)
                        IapInfo.logger.info("结束购买商品 ${purchaseInfo.productId}")
                    }
                }else {
                    withContext(Dispatchers.Main) {
                        IapInfo.sendEvent(
                            "IapPurchaseStep3", mutableMapOf(
                                "productId" to skuId,
                                "time" to System.currentTimeMillis().toString(),
                                "verifyFailed" to "verifyFailed",
                                "from" to openFrom
                            )
                        )
                        verifyFailed(purchaseInfo)
                        dismissLoading()
                        IapInfo.logger.info("结束购买商品 ${purchaseInfo.productId}")
                    }
                }
            }
        } else {
            IapInfo.sendEvent(
                "IapPurchaseStep3", mutableMapOf(
                    "productId" to skuId,
                    "time" to System.currentTimeMillis().toString(),
                    "purchaseFailed" to if(resultResult?.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) "USER_CANCELED" else if (purchaseInfo == null) "purchaseInfo is null" else "purchaseState is isPurchased false",
                    "from" to openFrom
                )
            )
            // -100 is passed when there is no billing result at all.
            purchaseFailed?.invoke(resultResult?.responseCode ?: -100)
            dismissLoading()
        }
    }

}
