/*
 * Holds one purchase or VIP status result: a VIP flag, expiry and purchase times in seconds,
 * whether a VIP record exists, and a product id. isVip works out the current status through a lazy
 * delegate that checks the clock, and isExpireVip reports a record whose flag is off. The object
 * can be passed as a Parcel. Each nullable Long is written after a 0/1 presence int, and CREATOR
 * reads the fields back in the order writeToParcel wrote them. equals and hashCode look only at
 * the five constructor properties.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class IapResult (
    private var vip: Boolean = false,
    val expireTime: Long? = 0,
    val hasVipRecord: Boolean = false,
    val productId: String? = "",
    var purchaseTime: Long? = 0
) : Serializable, Parcelable {
    // Computed once; with a VIP record, the expiry (in seconds) must still lie in the future
    @Transient
    private val isVipDelegate = lazy {
        if (hasVipRecord) {
            // Example: expireTime 100 becomes 100000 ms, which is long before the current clock,
            // so the result is false even when vip is true; a null expireTime counts as 0 and also
            // gives false.
            vip && (expireTime ?: 0) * 1000 > System.currentTimeMillis()
        } else {
            vip
        }
    }

    /**
     * 过期了，还是TRUE
     */
    fun isExpireVip(): Boolean {
        // A null expireTime is not equal to 0L, so a null expiry with a record and vip false still
        // returns true; only an explicit 0 rules it out.
        return !vip && hasVipRecord && expireTime != 0L
    }

    fun isVip(): Boolean {
        return isVipDelegate.value
    }

    override fun toString(): String {
        // Times are multiplied by 1000 because they are held in seconds. A null time formats as
        // the epoch, shown in the default time zone.
        return "{" +
                "expireTime:${expireTime}: ${
                    SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.US).format(
                        Date(
                            (expireTime ?: 0L) * 1000
                        )
                    )
                },"+
            "{" +
                "purchaseTime:${purchaseTime}:${
                    SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.US).format(
                        Date(
                            (purchaseTime ?: 0L) * 1000
                        )
                    )
                }},"+
                "hasVipRecord:${hasVipRecord},"     +
                "vip:${vip}, "        +
                "productId:${productId}"         +
                "}"
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IapResult) return false

        if (vip != other.vip) return false
        if (expireTime != other.expireTime) return false
        if (hasVipRecord != other.hasVipRecord) return false
        if (productId != other.productId) return false
        if (purchaseTime != other.purchaseTime) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same five properties that equals compares, so equal objects get equal hashes;
        // the lazy delegate is left out of both.
        var result = if (vip) 1 else 0
        result = 31 * result + (expireTime?.hashCode() ?: 0)
        result = 31 * result + (if (hasVipRecord) 1 else 0)
        result = 31 * result + (productId?.hashCode() ?: 0)
        result = 31 * result + (purchaseTime?.hashCode() ?: 0)
        return result
    }

    /**
     * CREATOR reads fields in exactly the order they are written here. Reordering, or adding a
     * field on only one side, shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt (if (vip) 1 else 0)
        if (expireTime == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt (1)
            parcel.writeLong(expireTime)
        }
        parcel.writeInt (if (hasVipRecord) 1 else 0)
        parcel.writeString(productId)
        if (purchaseTime == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt (1)
            parcel.writeLong(purchaseTime!!)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IapResult> {
            // Arguments are evaluated left to right, which keeps each presence int paired with the
            // Long that follows it.
            override fun createFromParcel(parcel: Parcel) = IapResult(
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readInt() != 0,
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong()
            )

            override fun newArray(size: Int) = arrayOfNulls<IapResult>(size)
        }
    }
}
