/*
 * Answers a product query for one activity, from the cached product map when it has entries,
 * otherwise by asking the billing client to sync product info.
 */
package com.android.library.common.billinglib.data

import androidx.fragment.app.FragmentActivity
import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.ProductInfo

internal class ProductQueryBlock(
    val activity: FragmentActivity,
    val callback:(List<ProductInfo>?)->Unit
) : ()->Unit {
    override fun invoke() {
        IapInfo.logger.debug("开始查询商品信息")
        // Stored under the activity's key in both branches, replacing any earlier callback for
        // that key.
        BillingManager.productDetailsQueryFinishBlockMap[BillingManager.key(activity)] = callback
        if (BillingManager.productInfoMap.isNotEmpty()) {
            IapInfo.logger.debug("结束查询商品信息,商品数量:${BillingManager.productInfoMap.values?.size?:0}:读取已缓存商品信息")
            callback(BillingManager.productInfoMap.values.toList())
        }else {
            BillingManager.mBillingClient.syncProductInfo()
        }
    }
}
