/*
 * Wraps optional Android and iOS verification payloads for parceling. Each payload is preceded by
 * a 0/1 presence int and, when present, is written by its own writeToParcel. CREATOR reads each
 * flag and hands the rest to that payload type's CREATOR.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

class IapVerifyOrderRequest (
    var androidReportData: AndroidVerifyOrderData?,
    var iosReportData: IosVerifyOrderData?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (androidReportData == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt (1)
            androidReportData!!.writeToParcel(parcel, flags)
        }
        if (iosReportData == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt (1)
            iosReportData!!.writeToParcel(parcel, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IapVerifyOrderRequest> {
            // Either payload may come back null. The Android payload must be read first, because
            // its bytes come before the iOS flag.
            override fun createFromParcel(parcel: Parcel) = IapVerifyOrderRequest(
                if (parcel.readInt() == 0) null else AndroidVerifyOrderData.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else IosVerifyOrderData.CREATOR.createFromParcel(parcel)
            )

            override fun newArray(size: Int) = arrayOfNulls<IapVerifyOrderRequest>(size)
        }
    }
}
