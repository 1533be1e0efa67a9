/*
 * No-op IapEvent that returns an empty Adjust id and ignores events and purchase logs. It is open,
 * so subclasses can override single methods.
 */
package com.android.library.common.billinglib

open class EmptyIapEvent : IapEvent{
    override fun getPurchaseAdjustId() = ""
    override fun onEvent(eventName: String, eventsValue: MutableMap<String, String>?) {}

    override fun logPurchase(from: String, purchaseInfo: PurchaseInfo) {
        // do nothing
    }
}
