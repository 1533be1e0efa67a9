/*
 * Carries a user id with device and system info strings. writeToParcel writes the three strings in
 * declaration order, and CREATOR reads them back in that same order.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class IapSyncUserInfoRequest (
    var uid: String = "",
    var deviceInfo: String = "",
    var systemInfo: String = ""
) : Parcelable {
    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IapSyncUserInfoRequest) return false

        if (uid != other.uid) return false
        if (deviceInfo != other.deviceInfo) return false
        if (systemInfo != other.systemInfo) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uid.hashCode()
        result = 31 * result + deviceInfo.hashCode()
        result = 31 * result + systemInfo.hashCode()
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uid)
        parcel.writeString(deviceInfo)
        parcel.writeString(systemInfo)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IapSyncUserInfoRequest> {
            // The non-null assertions hold for parcels from writeToParcel, which never writes null
            // because every property is a non-null String. A parcel holding a null string would
            // throw here.
            override fun createFromParcel(parcel: Parcel) = IapSyncUserInfoRequest(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )

            override fun newArray(size: Int) = arrayOfNulls<IapSyncUserInfoRequest>(size)
        }
    }
}
