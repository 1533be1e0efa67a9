/*
 * Parcelable holder of a mutable credit count and a free flag.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Credits(
    var currentCredits: Int,
    var free: Boolean
) : Parcelable
