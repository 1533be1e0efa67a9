package com.android.library.common.billinglib

import androidx.annotation.MainThread

/**
 * IAP 回调
 *
 */
interface IIapInitResponse {
    /**
     * 初始化结束回调
     * @param success 是否初始化成功
     */
    @MainThread
    fun onConnectedResponse(success: Boolean)
}
