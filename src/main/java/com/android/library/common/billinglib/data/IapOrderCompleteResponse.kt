/*
 * Holds a single success flag and carries it through both Java serialization and Android Parcel.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * 消耗订单 返回数据
 */
data class IapOrderCompleteResponse(
    var completeSuccess: Boolean = false
) : Serializable, Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The flag goes out as int 1 for true and int 0 for false.
        dest.writeInt(if (completeSuccess) 1 else 0)
    }

    class Creator : Parcelable.Creator<IapOrderCompleteResponse> {
        override fun createFromParcel(parcel: Parcel): IapOrderCompleteResponse {
            return IapOrderCompleteResponse(
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<IapOrderCompleteResponse?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapOrderCompleteResponse> = Creator()
    }
}
