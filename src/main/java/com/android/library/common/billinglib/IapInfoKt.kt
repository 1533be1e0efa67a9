/*
 * Declares two billing error event names and extension helpers that hash a string through
 * BillingUtil and convert PurchaseInfo to and from JSON with GsonUtil.
 */
@file:JvmName("IapInfoKt")

package com.android.library.common.billinglib

import com.android.library.common.billinglib.gson.GsonUtil

const val IAP_PRICE_ERROR = "IAP_price_error"

const val IAP_NO_INTERNET = "IAP_no_Internet"

fun String.md5Convert(): String {
    return BillingUtil.encryptMD5ToString(this)
}

fun PurchaseInfo.toJsonString(): String {
    return GsonUtil.toJsonString(this)
}


/**
 * Failed-order code skips entries for which this returns null.
 */
fun String.toPurchaseInfo(): PurchaseInfo? {
    return GsonUtil.parseObject(this, PurchaseInfo::class.java)
}
