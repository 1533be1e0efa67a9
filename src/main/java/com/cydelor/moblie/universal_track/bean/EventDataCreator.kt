/*
 * Builds EventData for three tracking channels from a token, an optional price and currency, an
 * order reference and free-form string pairs. Each builder creates a fresh subtype instance, sets
 * eventKey to the token and fills a new Bundle. The builders differ only in key names: Firebase
 * stores the price under value and adds a source key. Price and currency are written together or
 * not at all, and the free-form pairs are put last, so a pair whose key matches a built-in key
 * replaces that entry.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Bundle
import android.text.TextUtils

/**
 * 各渠道事件数据的构造工具
 */
object EventDataCreator {

    // event参数key, 价格
    const val PRICE_KEY = "price"

    // event参数key, 币种, 与PRICE_KEY一起写入
    const val CURRENCY_KEY = "currency"

    /**
     * event参数key, 订单号
     */
    const val ORDER_ID_KEY = "order_Id"

    fun createAdjustEventData(
        eventToken: String,
        price: Double? = 0.0,
        currency: String? = null,
        orderId: String? = null,
        data: Map<String, String>? = null
    ): EventData {
        val eventData = CustomEventData()
        eventData.eventKey = eventToken
        eventData.eventData = Bundle()
        // Both conditions must hold. Price 4.99 with currency USD writes both. Price 4.99 with a
        // null or empty currency, or the default price of 0.0, writes neither.
        if (price != null && price > 0.0f) {
            if (!TextUtils.isEmpty(currency)) {
                eventData.eventData!!.putDouble(PRICE_KEY, price)
                eventData.eventData!!.putString(CURRENCY_KEY, currency)
            }
        }
        if (!TextUtils.isEmpty(orderId)) {
            eventData.eventData!!.putString(ORDER_ID_KEY, orderId)
        }
        if (data != null && !data.isEmpty()) {
            for (key in data.keys) {
                // Entries are stored as strings, so a data key of price would replace the double
                // stored above with a string.
                eventData.eventData!!.putString(key, data[key])
            }
        }
        return eventData
    }

    /**
     * 创建facebook渠道的事件数据
     * @param eventToken String
     * @param price Double?
     * @param currency String?
     * @param orderNum String?
     * @param data Map<String, String>?
     * @return EventData
     */
    fun createFaceBookEventData(
        eventToken: String,
        price: Double? = 0.0,
        currency: String? = null,
        orderNum: String? = null,
        data: Map<String, String>? = null
    ): EventData {
        val eventData = CustomEventData()
        eventData.eventKey = eventToken
        eventData.eventData = Bundle()
        if (price != null && price > 0.0f) {
            if (!TextUtils.isEmpty(currency)) {
                eventData.eventData!!.putDouble(PRICE_KEY, price)
                eventData.eventData!!.putString(CURRENCY_KEY, currency)
            }
        }
        if (!TextUtils.isEmpty(orderNum)) {
            // Facebook uses the key order_num here instead of ORDER_ID_KEY.
            eventData.eventData!!.putString("order_num", orderNum)
        }

        // A null map adds nothing, and an empty map loops zero times.
        data?.forEach {
            eventData.eventData!!.putString(it.key, it.value)
        }

        return eventData
    }

    /**
     * 创建firebase渠道的事件数据
     * @param eventToken String
     * @param price Double?
     * @param currency String?
     * @param orderNum String?
     * @param source String?
     * @param data Map<String, String>?
     * @return EventData
     */
    fun createFireBaseEventData(
        eventToken: String,
        price: Double? = 0.0,
        currency: String? = null,
        orderNum: String? = null,
        source: String? = null,
        data: Map<String, String>? = null
    ): EventData {
        val eventData = CustomEventData()
        eventData.eventKey = eventToken
        eventData.eventData = Bundle()
        if (price != null && price > 0.0f) {
            if (!TextUtils.isEmpty(currency)) {
                // Firebase keeps the amount under value instead of PRICE_KEY.
                eventData.eventData!!.putDouble("value", price)
                eventData.eventData!!.putString(CURRENCY_KEY, currency)
            }
        }
        if (!TextUtils.isEmpty(orderNum)) {
            eventData.eventData!!.putString("order_num", orderNum)
        }
        if (!TextUtils.isEmpty(source)) {
            eventData.eventData!!.putString("source", source)
        }
        if (data != null && !data.isEmpty()) {
            data.forEach {
                eventData.eventData!!.putString(it.key, it.value)
            }
        }
        return eventData
    }

}
