/*
 * Verifies a purchase with the billing server and publishes the result, retrying for transient
 * failures. requestVerifyPurchaseOrder builds one set of order parameters and reuses it in every
 * analytics event. It then asks BillingServerManager to check the order in a loop. A valid answer
 * updates IapInfo's listener and cached result, removes the order from the failed-order store and
 * completes the order. An invalid answer returns false at once. A null answer or an exception
 * saves the order to the failed-order store, waits three seconds and tries again, for at most five
 * attempts.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import com.android.library.common.billinglib.toJsonString
import kotlinx.coroutines.delay

object CreditsGrantUtils {

    /**
     * Sends a "server_grant_credits_failed" event with the given fields. The exception field holds
     * the exception's message, or an empty string when the exception is null or its message is
     * null or empty.
     */
    private fun sendFirebaseMsg(
        type: String,
        orderInfo: String,
        isVip: String,
        exception: Exception?
    ) {
        val exceptionMsg =
            if (exception != null && !exception.message.isNullOrEmpty()) {
                exception.message!!
            } else {
                ""
            }
        IapInfo.sendEvent(
            "server_grant_credits_failed",
            mutableMapOf(
                "type" to type,
                "orderInfo" to orderInfo,
                "isVip" to isVip,
                "exception" to exceptionMsg
            )
        )
    }

    /**
     * 订单校验上报
     * @param purchaseInfo 订单明文数据
     */
    suspend fun requestVerifyPurchaseOrder(
        purchaseInfo: PurchaseInfo,
        from: String
    ): Boolean {
        IapInfo.logger.info("开始Android订单校验")
        IapInfo.logger.info("订单校验参数 $purchaseInfo")
        // Base parameters copied by putAll into every IapVerifyOrderStep2 event, so those events
        // share orderId, productId, step and from.
        val commonParams = mutableMapOf<String, String>().apply {
            put("orderId", purchaseInfo.orderId)
            put("productId", purchaseInfo.productId)
            put("step", "IapPurchaseStep3")
            put("from", from)
        }
        IapInfo.sendEvent("IapVerifyOrderStep1", commonParams)
        var retryCount = 0
        // Only a null result or an exception uses up an attempt, because valid and invalid answers
        // both return. Attempts run with retryCount 0 to 4, and after the fifth failure retryCount
        // is 5 and the loop ends.
        while (retryCount < 5) {
            IapInfo.logger.info("第${retryCount}次订单校验 orderId:${purchaseInfo.orderId}")
            try {
                // The server call yields a nullable result plus optional error text, which is used
                // in the error events below.
                val (requestResult, errorText) = BillingServerManager.Companion.instance
                    .requestVerifyPurchaseOrder(purchaseInfo)
                if (requestResult == null) {
                    val params: MutableMap<String, String> = mutableMapOf<String, String>().apply {
                        putAll(commonParams)
                        put("state", "service requestResult is null")
                        put("retryCount", retryCount.toString())
                    }
                    IapInfo.sendEvent("IapVerifyOrderStep2", params)
                    IapInfo.logger.info("订单校验失败:请求结果为空 orderId:${purchaseInfo.orderId}")
                    // The order is saved as JSON on every failed attempt, so it stays in the
                    // startup retry list even if all five attempts fail.
                    IapInfo.saveFailedOrder(purchaseInfo.toJsonString())
                    IapInfo.logger.info("储存到启动重试列表 orderId:${purchaseInfo.orderId}")
                    // Incremented before the following events, so they report a 1-based count,
                    // while the Step2 event above carried the 0-based one.
                    retryCount++
                    IapInfo.sendEvent(
                        "IAPValidOrderResultNull",
                        mutableMapOf("from" to from, "retryCount" to retryCount.toString())
                    )
                    IapInfo.sendEvent(
                        "IAPVerifyAndroidPurchaseError",
                        mutableMapOf(
                            "errorDesc" to "requestResult is null",
                            "errorText" to (errorText ?: "requestResult is null"),
                            "retryCount" to retryCount.toString(),
                            "orderId" to purchaseInfo.orderId,
                            "from" to from
                        )
                    )
                    // The three-second pause comes last on this path, and continue skips the
                    // validity check, which needs a non-null result.
                    delay(3000)
                    continue
                }
                if (requestResult.validOrder) {
                    val params: MutableMap<String, String> = mutableMapOf<String, String>().apply {
                        put("isVip", requestResult.vip.toString())
                        put("expireTime", requestResult.expireTime.toString())
                        putAll(commonParams)
                        put("state", "service requestResult is validOrder:true")
                        put("retryCount", retryCount.toString())
                    }
                    IapInfo.sendEvent("IapVerifyOrderStep2", params)
                    val iapResult = requestResult.toIapSyncUserInfoResponse()
                    IapInfo.logger.debug("onIapResultChanged回调来源:订单校验}")
                    // The listener is called before iapResult is assigned, so code in the callback
                    // that reads IapInfo.iapResult still sees the previous value.
                    IapInfo.iapResultChanged?.onIapResultChanged(iapResult, purchaseInfo)
                    IapInfo.iapResult = iapResult
                    IapInfo.sendEvent(
                        "IAPVipStatePurchaseSaved",
                        mutableMapOf(
                            "isVip" to requestResult.vip.toString(),
                            "expireTime" to requestResult.expireTime.toString(),
                            "from" to from
                        )
                    )
                    // The order leaves the retry list before the completion request is sent. If
                    // requestCompleteOrder throws, the catch below saves the order again and runs
                    // another verification attempt.
                    IapInfo.deleteFailedOrder(purchaseInfo.orderId)
                    IapInfo.logger.info("删除重试订单 orderId:${purchaseInfo.orderId}")
                    BillingServerManager.Companion.instance.requestCompleteOrder(
                        purchaseInfo.orderId, from
                    )
                    IapInfo.logger.info("订单校验成功 orderId:${purchaseInfo.orderId} \n结束Android订单校验")
                    return true
                } else {
                    val params: MutableMap<String, String> = mutableMapOf<String, String>().apply {
                        put("isVip", requestResult.vip.toString())
                        put("expireTime", requestResult.expireTime.toString())
                        putAll(commonParams)
                        put("state", "service requestResult is validOrder:false")
                        put("retryCount", retryCount.toString())
                    }
                    IapInfo.sendEvent("IapVerifyOrderStep2", params)
                    IapInfo.logger.info("订单校验失败:无效订单 orderId:${purchaseInfo.orderId} \n结束Android订单校验")
                    IapInfo.sendEvent(
                        "IAPValidOrderFailed", mutableMapOf(
                            "from" to from,
                            "orderId" to purchaseInfo.orderId
                        )
                    )
                    IapInfo.sendEvent(
                        "IAPValidOrderPurchaseError",
                        mutableMapOf(
                            "errorDesc" to "validOrderFailed",
                            "errorText" to (errorText
                                ?: "validOrderFailed"),
                            "retryCount" to retryCount.toString(),
                            "orderId" to purchaseInfo.orderId,
                            "from" to from
                        )
                    )
                    // An invalid order ends verification without retrying and without being saved
                    // to the retry list.
                    return false
                }
            } catch (e: Exception) {
                val params: MutableMap<String, String> = mutableMapOf<String, String>().apply {
                    put("errorDesc", e.message.orEmpty())
                    putAll(commonParams)
                    put("state", "service requestResult catch exception")
                    put("retryCount", retryCount.toString())
                }
                IapInfo.sendEvent("IapVerifyOrderStep2", params)
                // On this path the pause happens before the order is saved and logged, unlike the
                // null-result path, which pauses last.
                delay(3000L)
                IapInfo.logger.info("订单校验失败:发生异常 orderId:${purchaseInfo.orderId}")
                IapInfo.saveFailedOrder(purchaseInfo.toJsonString())
                IapInfo.logger.info("储存到启动重试列表 orderId:${purchaseInfo.orderId}")
                retryCount++
                val errorParams = mutableMapOf(
                    "errorDesc" to e.message.orEmpty(),
                    "errorText" to e.message.orEmpty(),
                    "orderId" to purchaseInfo.orderId,
                    "retryCount" to retryCount.toString(),
                    "from" to from
                )
                // Both events get the same map, which carries the already-incremented retry count.
                IapInfo.sendEvent("IAPValidOrderError", errorParams)
                IapInfo.sendEvent("IAPValidOrderPurchaseError", errorParams)
            }
        }
        // Reached only after five attempts that each ended with a null result or an exception, so
        // retryCount is 5 here.
        val params: MutableMap<String, String> = mutableMapOf<String, String>().apply {
            putAll(commonParams)
            put("state", "service requestResult retryCount atMax end")
            put("retryCount", retryCount.toString())
        }
        IapInfo.sendEvent("IapVerifyOrderStep2", params)
        // retryCount - 1 is the 0-based index of the last attempt, so the log shows 4.
        IapInfo.logger.info("订单校验第${retryCount - 1}次失败 orderId:${purchaseInfo.orderId} \n结束Android订单校验")
        return false
    }


}
