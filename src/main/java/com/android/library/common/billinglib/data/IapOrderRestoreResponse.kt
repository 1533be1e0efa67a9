/*
 * Holds the result fields of an order restore and carries them through both Java serialization and
 * Android Parcel. Nullable Longs use a presence flag and booleans travel as ints. writeToParcel
 * and createFromParcel must keep the same field order.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * 恢复订单 返回数据
 */
data class IapOrderRestoreResponse(
    var expireTime: Long? = 0L,
    var vip: Boolean = false,
    var validOrder: Boolean = false,
    var validOrderType: Int = 0,
    var productId: String? = "",
    var purchaseTime: Long? = 0L
) : Serializable, Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A null expireTime writes int 0 alone. Otherwise it writes int 1 followed by the long, so
        // 5000L becomes 1 then 5000.
        if (expireTime == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(expireTime!!)
        }
        dest.writeInt(if (vip) 1 else 0)
        dest.writeInt(if (validOrder) 1 else 0)
        dest.writeInt(validOrderType)
        // productId may be null, and Parcel.readString returns that null to the nullable field.
        dest.writeString(productId)
        if (purchaseTime == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(purchaseTime!!)
        }
    }

    class Creator : Parcelable.Creator<IapOrderRestoreResponse> {
        override fun createFromParcel(parcel: Parcel): IapOrderRestoreResponse {
            return IapOrderRestoreResponse(
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readLong()
                },
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readLong()
                }
            )
        }

        override fun newArray(size: Int): Array<IapOrderRestoreResponse?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapOrderRestoreResponse> = Creator()
    }
}
