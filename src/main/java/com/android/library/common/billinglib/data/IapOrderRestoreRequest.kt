/*
 * Wraps one optional AndroidRestoreData for passing through a Parcel, using a presence-flag
 * layout: int 0 alone for null, or int 1 followed by the nested object's parcel data.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

/**
 * 恢复订单 请求
 */
data class IapOrderRestoreRequest(
    var androidStoreParam: AndroidRestoreData?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The flag must come before the nested data, because createFromParcel decides from it
        // whether to call the nested CREATOR.
        if (androidStoreParam == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            androidStoreParam!!.writeToParcel(dest, flags)
        }
    }

    class Creator : Parcelable.Creator<IapOrderRestoreRequest> {
        override fun createFromParcel(parcel: Parcel): IapOrderRestoreRequest {
            return IapOrderRestoreRequest(
                if (parcel.readInt() == 0) {
                    null
                } else {
                    AndroidRestoreData.CREATOR.createFromParcel(parcel)
                }
            )
        }

        override fun newArray(size: Int): Array<IapOrderRestoreRequest?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapOrderRestoreRequest> = Creator()
    }
}
