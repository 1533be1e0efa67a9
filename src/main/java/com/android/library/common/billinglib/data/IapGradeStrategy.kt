/*
 * Holds a token and an integer model and carries them through both Java serialization and Android
 * Parcel, with a lazily computed validity check derived from the two fields.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

data class IapGradeStrategy(
    var token: String? = "",
    var model: Int = 1,
) : Serializable, Parcelable {
    override fun toString(): String {
        return "{token:$token,model:$model"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes token then model, and createFromParcel must read them back in this same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(token)
        dest.writeInt(model)
    }

    class Creator : Parcelable.Creator<IapGradeStrategy> {
        override fun createFromParcel(parcel: Parcel): IapGradeStrategy {
            return IapGradeStrategy(
                parcel.readString(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<IapGradeStrategy?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IapGradeStrategy> = Creator()
    }


    // The isValid delegate is not serialized, so a deserialized copy is rebuilt through the
    // constructor, which makes the delegate again.
    private fun readResolve(): Any = copy()

    //策略是否有效
    @delegate:Transient
    val isValid: Boolean by lazy {
        // True only when token has at least one character and model is positive: token "a" with
        // model 0 gives false, token "a" with model 1 gives true.
        !token.isNullOrEmpty() && model > 0
    }
}
