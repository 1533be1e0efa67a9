/*
 * Runs one purchase attempt for a product as a no-argument callable: it may show a loading dialog,
 * sends a step-1 event, then starts the purchase through BillingManager. When an IapGrade is
 * given, it first requests the grade strategy on the IO dispatcher. It starts the purchase on the
 * main thread only if that strategy is non-null and valid. Otherwise it sends a step-3 failure
 * event and reports -101. The dismissLoading closure is passed into the callback built by
 * BillingManager.purchaseResultBlockCallback. No code in this class dismisses the dialog directly.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.loading.IapLoadingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class BuySkuDetailsLoadingBlock(
    private val showLoading: Boolean,
    private val activity: FragmentActivity,
    private val iapGrade: IapGrade?,
    private val skuId: String,
    private val openFrom: String,
    private val verifyFinish: (purchaseInfo: PurchaseInfo) -> Unit,
    private val verifyFailed: (purchaseInfo: PurchaseInfo) -> Unit,
    private val purchaseFailed: ((code: Int) -> Unit)?
) : () -> Unit {

    override fun invoke() {
        // The dialog exists only when showLoading is true; otherwise it stays null.
        val loadingDialog: IapLoadingDialog? = if (this.showLoading) {
            IapLoadingDialog(this.activity).also {
                it.show()
            }
        } else {
            null
        }

        // The guard makes this a no-op when no dialog was created or the dialog is no longer
        // showing, so repeated calls are harmless.
        val dismissLoading: () -> Unit = {
            if (loadingDialog != null && loadingDialog.isShowing) {
                loadingDialog.dismiss()
            }
        }

        // The key is read once, before any coroutine starts, so both purchase paths use the value
        // captured at invocation.
        val billingServerKey = BillingManager.key(activity)
        // LinkedHashMap keeps the event keys in insertion order, and time is epoch milliseconds as
        // a string.
        val step1Map = LinkedHashMap<String, String>()
        step1Map.put("productId", this.skuId)
        step1Map.put("time", System.currentTimeMillis().toString())
        step1Map.put("from", this.openFrom)
        IapInfo.sendEvent("IapPurchaseStep1", step1Map)
        if (this.iapGrade != null) {
            // The strategy request runs off the main thread in a GlobalScope coroutine, which is
            // not tied to the activity's lifecycle.
            GlobalScope.launch(Dispatchers.IO) {
                val iapStrategy = BillingServerManager.getInstance().requestIapGradeStrategy(this@BuySkuDetailsLoadingBlock.iapGrade, this@BuySkuDetailsLoadingBlock.openFrom)
                if (iapStrategy != null && iapStrategy.isValid()) {
                    // The purchase starts on the Main dispatcher with the strategy that was just
                    // fetched.
                    withContext(Dispatchers.Main) {
                        BillingManager.purchaseProduct(billingServerKey, this@BuySkuDetailsLoadingBlock.skuId, this@BuySkuDetailsLoadingBlock.activity
                            , iapStrategy, BillingManager.purchaseResultBlockCallback(this@BuySkuDetailsLoadingBlock.skuId, this@BuySkuDetailsLoadingBlock.openFrom, dismissLoading
                                , this@BuySkuDetailsLoadingBlock.verifyFinish, this@BuySkuDetailsLoadingBlock.verifyFailed, this@BuySkuDetailsLoadingBlock.purchaseFailed))
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        val step3Map = LinkedHashMap<String, String>()
                        step3Map.put("productId", this@BuySkuDetailsLoadingBlock.skuId)
                        step3Map.put("time", System.currentTimeMillis().toString())
                        step3Map.put("purchaseFailed", "strategy is null or invalid")
                        step3Map.put("from", this@BuySkuDetailsLoadingBlock.openFrom)
                        IapInfo.sendEvent("IapPurchaseStep3", step3Map)
                        // -101 marks a missing or invalid strategy, which keeps it apart from the
                        // -102 that BuySkuDetailsSetupFailedBlock reports.
                        this@BuySkuDetailsLoadingBlock.purchaseFailed?.invoke(-101)
                        val reason = if (iapStrategy == null) "返回strategy为空" else "返回strategy值无效:$iapStrategy"
                        IapInfo.logger.info("订阅升级降级服务器请求token和策略requestIapGradeStrategy失败, $reason")
                    }
                }
            }
        } else {
            // Without a grade, no strategy is requested, and the purchase starts directly on the
            // calling thread with a null strategy.
            BillingManager.purchaseProduct(billingServerKey, this.skuId, this.activity, null
                , BillingManager.purchaseResultBlockCallback(this.skuId, this.openFrom, dismissLoading
                    , this.verifyFinish, this.verifyFailed, this.purchaseFailed))
        }
    }
}
