/*
 * Reports a purchase that could not go ahead because billing setup failed. It sends a step-3 event
 * carrying BillingManager.clientSetupFailedBlockReason, calls purchaseFailed with -102 when one is
 * given, and logs the end of the purchase for the SKU.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo

private class BuySkuDetailsSetupFailedBlock(
    private val purchaseFailed: ((code: Int) -> Unit)?,
    private val skuId: String,
    private val openFrom: String
) : () -> Unit {

    override fun invoke() {
        val map = LinkedHashMap<String, String>()
        map.put("productId", this.skuId)
        map.put("time", System.currentTimeMillis().toString())
        map.put("purchaseFailed", "setupFailedBlock")
        map.put("actReason", BillingManager.clientSetupFailedBlockReason)
        map.put("from", this.openFrom)
        IapInfo.sendEvent("IapPurchaseStep3", map)
        this.purchaseFailed?.invoke(-102)
        IapInfo.logger.info("结束购买商品 ${this.skuId}")
    }
}
