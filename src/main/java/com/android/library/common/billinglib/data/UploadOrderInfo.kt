/*
 * Holds one purchase order's details and lets Android pass it between components as a Parcel.
 * writeToParcel writes the fields in declaration order, and Creator.createFromParcel reads them
 * back in that same order, so the two sequences must be changed together. The boolean travels as
 * an int, and only the last three strings may be null.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class UploadOrderInfo(
    val orderId: String,
    val productId: String,
    val price: String,
    val productNum: Int,
    val currency: String,
    val ifBuyOut: Boolean,
    val purchaseTime: Long,
    val purchaseToken: String,
    val token: String,
    val revenue: String,
    val quantity: String,
    val idfa: String?,
    val firebaseid: String?,
    val afid: String?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UploadOrderInfo> = Creator()
    }

    class Creator : Parcelable.Creator<UploadOrderInfo> {
        override fun createFromParcel(parcel: Parcel): UploadOrderInfo {
            // Each read must match the type and position of its write; the !! reads throw if a
            // non-null field arrives as null.
            return UploadOrderInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<UploadOrderInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(orderId)
        parcel.writeString(productId)
        parcel.writeString(price)
        parcel.writeInt(productNum)
        parcel.writeString(currency)
        // On the read side any nonzero int becomes true, e.g. 1 gives true and 0 gives false.
        parcel.writeInt(if (ifBuyOut) 1 else 0)
        parcel.writeLong(purchaseTime)
        parcel.writeString(purchaseToken)
        parcel.writeString(token)
        parcel.writeString(revenue)
        parcel.writeString(quantity)
        parcel.writeString(idfa)
        parcel.writeString(firebaseid)
        parcel.writeString(afid)
    }
}
