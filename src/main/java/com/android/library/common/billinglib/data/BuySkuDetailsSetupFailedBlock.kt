package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo

/**
 * Reports a purchase that could not start because billing setup failed. It sends Step3 with the
 * recorded setup reason and gives -102 to purchaseFailed, if set.
 */
private class BuySkuDetailsSetupFailedBlock(
    private val purchaseFailed: ((code: Int) -> Unit)?,
    private val skuId: String,
    private val openFrom: String
) : () -> Unit {

    override fun invoke() {
        val iapInfo = IapInfo
        val map2 = LinkedHashMap<String, String>()
        map2.put("productId", this.skuId)
        map2.put("time", System.currentTimeMillis().toString())
        map2.put("purchaseFailed", "setupFailedBlock")
        map2.put("actReason", BillingManager.clientSetupFailedBlockReason)
        map2.put("from", this.openFrom)
        iapInfo.sendEvent("IapPurchaseStep3", map2)
        this.purchaseFailed?.invoke(-102)
        iapInfo.logger.info("结束购买商品 ${this.skuId}")
    }
}
