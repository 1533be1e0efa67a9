/*
 * Carries purchase details for order verification as a Parcel. writeToParcel and the Parcel
 * constructor must list the nine fields in the same order, with ifBuyOut stored as an int in the
 * sixth slot. Unlike the other two classes, it is not Serializable.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class IosVerifyOrderData(
   var revenue:String ="",
    var productId:String = "",
    var quantity:String = "",
    var currency: String ="",
    var transactionId:String = "",
    var ifBuyOut:Boolean = false,
    var adid:String = "",
    var firebaseId:String = "",
    var receipt:String = "",

):Parcelable{
    /**
     * Each string is forced non-null with !!, so a parcel with a null in any string slot throws
     * instead of building an object.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        0!=source.readInt(),
        source.readString()!!,
        source.readString()!!,
        source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) =with(dest) {
        writeString(revenue)
        writeString(productId)
        writeString(quantity)
        writeString(currency)
        writeString(transactionId)
        // The Boolean is written as 1 or 0. The constructor treats any non-zero int as true.
        writeInt(if (ifBuyOut) 1 else 0)
        writeString(adid)
        writeString(firebaseId)
        writeString(receipt)
    }

    override fun describeContents(): Int {
       return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IosVerifyOrderData> =
            object : Parcelable.Creator<IosVerifyOrderData> {
                override fun createFromParcel(source: Parcel): IosVerifyOrderData =
                    IosVerifyOrderData(source)

                override fun newArray(size: Int): Array<IosVerifyOrderData?> =
                    arrayOfNulls(size)
            }
    }
}
