/*
 * Records the end of a server check on a consumable order. Only on success does it log the
 * purchase through the billing client. It then always writes a success or failure log line and
 * sends an IAPVipServerRestore event carrying the source, order id, product id and a status ending
 * in the flag.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.IapInfo
import com.android.library.common.billinglib.PurchaseInfo
import kotlin.jvm.internal.Ref

/**
 * The flag arrives as a Ref.BooleanRef, so its value is read from the caller's shared ref at the
 * moment of this call.
 */
internal fun logVerifyPurchaseResult(
    success: Ref.BooleanRef,
    purchaseInfo: PurchaseInfo,
    from: String
) {
    if (success.element) {
        BillingManager.mBillingClient.logPurchase(purchaseInfo, from)
    }

    val result = if (success.element) "成功" else "失败"
    IapInfo.logger.info("结束服务器消耗类商品订单校验：$result ${purchaseInfo.productId}")
    IapInfo.sendEvent(
        "IAPVipServerRestore",
        mapOf(
            "from" to from,
            "orderId" to purchaseInfo.orderId,
            "productId" to purchaseInfo.productId,
            "status" to "end:cmVerify:${success.element}"
        )
    )
}
