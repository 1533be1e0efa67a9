package com.android.library.common.billinglib

/**
 * 项目自定义事件上报
 *
 */
interface IapEvent {

    /**
     * @return adjust购买token
     */
    fun getPurchaseAdjustId():String

    /**
     * 商品购买成功上报
     * @param from 购买来源
     * @param purchaseInfo PurchaseInfo
     */
    fun logPurchase(from: String, purchaseInfo: PurchaseInfo) {}

    /**
     * 自定义事件打点
     * @param eventName 事件名称
     * @param eventsValue 打点参数
     */
    fun onEvent(eventName: String, eventsValue: MutableMap<String, String>? = null)
}
