/*
 * Carries an order id through a Parcel as a single string.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

/**
 * 消耗订单 请求
 */
data class IapOrderCompleteRequest(
    var orderId: String = "",
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(orderId)
    }

    class Creator : Parcelable.Creator<IapOrderCompleteRequest> {
        override fun createFromParcel(parcel: Parcel): IapOrderCompleteRequest {
            return IapOrderCompleteRequest(
                orderId = parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<IapOrderCompleteRequest?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapOrderCompleteRequest> = Creator()
    }
}
