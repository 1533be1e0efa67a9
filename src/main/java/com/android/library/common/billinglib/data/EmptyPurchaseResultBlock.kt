/*
 * A stateless, shared no-op purchase-result callback for places that need a result block where
 * nothing should happen.
 */
package com.android.library.common.billinglib.data

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.PurchaseInfo

private object EmptyPurchaseResultBlock : (billingResult: BillingResult, purchase: Purchase, purchaseInfo: PurchaseInfo) -> Unit{
    override fun invoke(billingResult: BillingResult, purchase: Purchase, purchaseInfo: PurchaseInfo) {
    }
}
