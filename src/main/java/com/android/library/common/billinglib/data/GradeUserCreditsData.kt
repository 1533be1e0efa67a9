/*
 * Parcelable holder for purchaseToken, orderId, productId and uid strings, each defaulting to
 * empty.
 */
package com.android.library.common.billinglib.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class GradeUserCreditsData(
    var purchaseToken: String = "",
    var orderId: String = "",
    var productId: String = "",
    var uid: String = ""
) : Parcelable
