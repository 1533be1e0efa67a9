/*
 * Sends purchase and custom events to Facebook, Firebase and Adjust through Tracker. onEvent
 * forwards one named event to both Facebook and Firebase. onPurchaseSuccessEvent turns a
 * PurchaseInfo and a property Bundle into Adjust, Facebook and Firebase purchase events, with
 * order ids classed as normal or unusual. Nothing is held between calls.
 */
package com.android.library.common.billinglib

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.cydelor.moblie.universal_track.bean.EventDataCreator
import logging.LogUtil
import tracking.Tracker

object BillingEvent {

    const val FB_EVENTTOKEN = "purchase_success_billing"

    /**
     * The parameter map is passed unchanged to both trackers, with no value or currency.
     */
    fun onEvent(event : String, param : Map<String, String>){
        Tracker.get().apply {
            trackFacebook(EventDataCreator.createFaceBookEventData(event, null,"",null, param))
            trackFirebase(EventDataCreator.createFireBaseEventData(event,null,null,null,null,param))
        }
    }

    /**
     * 购买成功上报
     * @param purchaseInfo PurchaseInfo
     * @param property Bundle
     */
    fun onPurchaseSuccessEvent(context: Context, purchaseInfo: PurchaseInfo, property: Bundle){
        // Purchases lacking a price or currency send nothing at all.
        if (TextUtils.isEmpty(purchaseInfo.price) || TextUtils.isEmpty(purchaseInfo.currency)) return
        val extraEvent = property.getBundle("key_event_extra")

        // firebase 参数
        val eventsValue = mutableMapOf<String, String>()
        // Copies the "key_event_extra" bundle into string pairs, using toString for non-strings,
        // so a null value becomes "null". The "cp" key then takes the package name and overwrites
        // any extra with that name.
        extraEvent?.keySet()?.forEach { key ->
            val value = extraEvent.get(key)
            if (value is String) {
                eventsValue[key] = value
            } else {
                eventsValue[key] = value.toString()
            }
        }
        // 添加包名
        eventsValue["cp"] = context.packageName

        // With no productDetails, none of the three trackers is called.
        purchaseInfo.productDetails?.run {
            // Micros become currency units; for example, 4990000 gives 4.99.
            val priceRealValue = priceAmountMicros / 1000000.0
            val prductType = productType
            val currencyCode = purchaseInfo.currency
            val orderId = purchaseInfo.orderId

            // adjust
            val adjustEventToken =  property.getString("key_event_adjust_subs_id")
            // Adjust is tracked only when the caller supplies "key_event_adjust_subs_id"; the
            // product type is sent as "af_content_type".
            if (!adjustEventToken.isNullOrEmpty()) {
                Tracker.get().trackAdjust(
                    EventDataCreator.createAdjustEventData(
                        adjustEventToken,
                        priceRealValue,
                        currencyCode,
                        orderId,
                        mutableMapOf("af_content_type" to prductType)
                    )
                )
                log("trackAdjustEvent")
            }

            // 不正常订单
            val normal = orderId.contains("GPA")
            // facebook
            if (normal) {
                Tracker.get().trackFacebook(
                    EventDataCreator.createFaceBookEventData(
                        if (normal) "purchase_success_billing" else "purchase_success_unusual",
                        priceRealValue,
                        currencyCode,
                        orderId,
                        mutableMapOf<String, String>().apply {
                            if (!normal) {
                                put("facebook_no_purchase_tag", "normal")
                            }
                            put("fb_content_type", "product")
                            // Builds query-style text from the non-empty fields, ending with cp.
                            // For example, afid A1, orderId GPA.1 and productId p1 give
                            // "afid=A1&orderId=GPA.1&productId=p1&cp=<package>".
                            put("fb_content", StringBuilder().run {
                                if (!TextUtils.isEmpty(purchaseInfo.afid)) {
                                    append("afid=" + purchaseInfo.afid + "&")
                                }
                                if (!TextUtils.isEmpty(purchaseInfo.orderId)) {
                                    append("orderId=" + purchaseInfo.orderId + "&")
                                }
                                if (!TextUtils.isEmpty(purchaseInfo.productId)) {
                                    append("productId=" + purchaseInfo.productId + "&")
                                }
                                if (!TextUtils.isEmpty(purchaseInfo.idfa)) {
                                    append("idfa=" + purchaseInfo.idfa + "&")
                                }
                                if (!TextUtils.isEmpty(purchaseInfo.firebaseid)) {
                                    append("firebaseid=" + purchaseInfo.firebaseid)
                                }
                                append("cp=" + context.packageName)
                                return@run this.toString()
                            })
                        }
                    )
                )
            }
            // The Firebase event below is sent for both classes of order, named "purchase_success"
            // or "purchase_success_unusual", with the source taken from the extras.
            log("trackFaceBookEvent")
            // firebase
            Tracker.get().trackFirebase(EventDataCreator.createFireBaseEventData(
                if (normal) "purchase_success" else "purchase_success_unusual",
                priceRealValue, currencyCode, orderId,
                extraEvent?.getString("source"), eventsValue
            ))
            log("trackFirebaseEvent")
        }
    }


    // 日志打印
    private fun log(msg: String) {
        LogUtil.log("[IAP]", "in BillingEvent $msg")
    }
}
