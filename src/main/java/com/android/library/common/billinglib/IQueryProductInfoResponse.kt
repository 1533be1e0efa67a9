package com.android.library.common.billinglib

import androidx.annotation.MainThread

/**
 * IAP 回调
 *
 */
interface IQueryProductInfoResponse {
    /**
     * 初始化商品结束回调
     * @param orderProducts 获取到的包含详情的商品列表
     */
    @MainThread
    fun onProductDetailsResponse(orderProducts: List<ProductInfo>)
}
