/*
 * Keeps a local snapshot of VIP status, expiry, mode and product, and passes it on by Java
 * serialization or as a Parcel. The Parcel constructor reads the four fields in the order
 * writeToParcel writes them.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

data class LocalVipStateData(
    var isVip: Boolean = false,
    var expireTime: Long = 0,
    var isUserServerMode: Boolean = false,
    var productId: String = ""
) :
    Serializable, Parcelable {
    /**
     * productId is read with !!, so a null string in that slot throws.
     */
    constructor(source: Parcel) : this(
        0 != source.readInt(),
        source.readLong(),
        0 != source.readInt(),
        source.readString()!!
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt((if (isVip) 1 else 0))
        // expireTime cannot be null, so it is written on its own with no presence flag.
        writeLong(expireTime)
        writeInt((if (isUserServerMode) 1 else 0))
        writeString(productId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocalVipStateData> =
            object : Parcelable.Creator<LocalVipStateData> {
                override fun createFromParcel(source: Parcel): LocalVipStateData =
                    LocalVipStateData(source)

                override fun newArray(size: Int): Array<LocalVipStateData?> =
                    arrayOfNulls(size)
            }
    }
}
