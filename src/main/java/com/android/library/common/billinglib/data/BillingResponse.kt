/*
 * Converts restore and verify order responses into the same IapResult shape, always passing true
 * as the third value and replacing null times with 0L and a null product id with an empty string.
 */
package com.android.library.common.billinglib.data

internal fun IapOrderRestoreResponse.toIapSyncUserInfoResponse(): IapResult {
    return IapResult(
        vip,
        expireTime ?: 0L,
        true,
        productId ?: "",
        purchaseTime ?: 0L
    )
}

internal fun IapVerifyOrderResponse.toIapSyncUserInfoResponse(): IapResult {
    return IapResult(
        vip,
        expireTime ?: 0L,
        true,
        productId ?: "",
        purchaseTime ?: 0L
    )
}
