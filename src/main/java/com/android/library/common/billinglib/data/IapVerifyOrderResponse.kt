/*
 * Holds the result of an order verification and lets it travel between components, either through
 * Java serialization or as a Parcel. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and CREATOR passes incoming parcels to that constructor. A field
 * added, removed or reordered on one side must be changed on the other, or every later value is
 * misread.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

data class IapVerifyOrderResponse(
    var processSuccess: Boolean = false,
    var expireTime: Long? = 0,
    var vip: Boolean = false,
    var validOrder: Boolean = false,
    var validOrderType: Int = 0,
    var productId: String? = "",
    var purchaseTime: Long? = 0
):Serializable,Parcelable{
    /**
     * For each nullable long, a 0 flag gives null and no long is read. Any other flag means the
     * next long is the value, so a stored 0L comes back as 0L, not null.
     */
    constructor(source: Parcel) : this(
        0 != source.readInt(),
        source.readInt().let { if (it == 0) null else source.readLong() },
        0 != source.readInt(),
        0 != source.readInt(),
        source.readInt(),
        source.readString(),
        source.readInt().let { if (it == 0) null else source.readLong() }
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt((if (processSuccess) 1 else 0))
        // Presence flag first, then the value
        expireTime?.let {
            writeInt(1)
            writeLong(it)
        } ?: writeInt(0)
        writeInt((if (vip) 1 else 0))
        writeInt((if (validOrder) 1 else 0))
        writeInt(validOrderType)
        writeString(productId)
        // Uses the same flag-then-value layout as expireTime. It is the last value the constructor
        // reads.
        purchaseTime?.let { writeInt(1); writeLong(it) } ?: writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapVerifyOrderResponse> =
            object : Parcelable.Creator<IapVerifyOrderResponse> {
                override fun createFromParcel(source: Parcel): IapVerifyOrderResponse =
                    IapVerifyOrderResponse(source)

                override fun newArray(size: Int): Array<IapVerifyOrderResponse?> =
                    arrayOfNulls(size)
            }
    }

}
