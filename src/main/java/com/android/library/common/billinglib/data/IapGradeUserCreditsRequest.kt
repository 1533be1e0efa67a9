/*
 * Wraps one optional GradeUserCreditsData for passing through a Parcel, writing an int presence
 * flag ahead of the nested object so that a null value survives the round trip.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class IapGradeUserCreditsRequest(
    var androidReissue: GradeUserCreditsData?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Flag 0 means null and nothing follows, while flag 1 means the nested object's own parcel
        // data follows immediately.
        if (androidReissue == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            androidReissue!!.writeToParcel(dest, flags)
        }
    }

    class Creator : Parcelable.Creator<IapGradeUserCreditsRequest> {
        override fun createFromParcel(parcel: Parcel): IapGradeUserCreditsRequest {
            return IapGradeUserCreditsRequest(
                if (parcel.readInt() == 0) {
                    null
                } else {
                    GradeUserCreditsData.CREATOR.createFromParcel(parcel)
                }
            )
        }

        override fun newArray(size: Int): Array<IapGradeUserCreditsRequest?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapGradeUserCreditsRequest> = Creator()
    }
}
