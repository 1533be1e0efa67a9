/*
 * Describes a failed order for upload: product and order ids, local and server verification
 * payloads, the purchase source and the user id. source defaults to google_play, and every other
 * field defaults to an empty string. The six strings go into a Parcel in declaration order, and
 * CREATOR reads them back by position, so the two lists must stay aligned.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class IapUploadFailedOrderRequest (
    var productId: String = "",
    var orderId: String = "",
    var localVerificationData: String = "",
    var serverVerificationData: String = "",
    var source: String = "google_play",
    var uid: String = ""
) : Parcelable {
    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IapUploadFailedOrderRequest) return false

        if (productId != other.productId) return false
        if (orderId != other.orderId) return false
        if (localVerificationData != other.localVerificationData) return false
        if (serverVerificationData != other.serverVerificationData) return false
        if (source != other.source) return false
        if (uid != other.uid) return false

        return true
    }

    /**
     * Combines, with the usual multiplier of 31, the same six fields that equals compares, so a
     * field added to one must also be added to the other.
     */
    override fun hashCode(): Int {
        var result = productId.hashCode()
        result = 31 * result + orderId.hashCode()
        result = 31 * result + localVerificationData.hashCode()
        result = 31 * result + serverVerificationData.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + uid.hashCode()
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(productId)
        parcel.writeString(orderId)
        parcel.writeString(localVerificationData)
        parcel.writeString(serverVerificationData)
        parcel.writeString(source)
        parcel.writeString(uid)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IapUploadFailedOrderRequest> {
            // Each readString is asserted non-null. This holds for parcels from writeToParcel,
            // because no property can be null.
            override fun createFromParcel(parcel: Parcel) = IapUploadFailedOrderRequest(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )

            override fun newArray(size: Int) = arrayOfNulls<IapUploadFailedOrderRequest>(size)
        }
    }
}
