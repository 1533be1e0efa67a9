/*
 * Completes a product query by handing its callback null instead of a list.
 */
package com.android.library.common.billinglib.data

import com.android.library.common.billinglib.ProductInfo

internal class QueryProductEmpty(
    private val callback: ((List<ProductInfo>?) -> Unit)
) : () -> Unit {
    override fun invoke() {
        callback(null)
    }
}
