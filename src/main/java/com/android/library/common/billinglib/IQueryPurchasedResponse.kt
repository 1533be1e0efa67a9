package com.android.library.common.billinglib

import androidx.annotation.MainThread

/**
 * IAP 回调
 *
 */
interface IQueryPurchasedResponse {

    /**
     * 获取购买的商品列表
     * @param purchaseInfos 商品列表
     */
    @MainThread
    fun onQueryPurchasedResponse(purchaseInfos: List<PurchaseInfo>)
}
