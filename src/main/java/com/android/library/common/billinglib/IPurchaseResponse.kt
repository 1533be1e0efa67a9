package com.android.library.common.billinglib

import androidx.annotation.MainThread
import com.android.billingclient.api.BillingResult

/**
 * IAP 回调
 *
 */
interface IPurchaseResponse {
    /**
     * 商品购买成功
     * @param purchaseInfo PurchaseInfo
     */
    @MainThread
    fun onPurchaseSuccess(purchaseInfo: PurchaseInfo)

    /**
     * 商品购买失败
     * @param billingResult BillingResult
     */
    @MainThread
    fun onPurchaseFailed(billingResult: BillingResult)
}
