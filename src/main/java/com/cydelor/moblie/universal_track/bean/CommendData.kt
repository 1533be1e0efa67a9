/*
 * Carries a command name and a Bundle of arguments so that one process can ask another to run a
 * command, packed as a Parcelable. writeToParcel writes the string and then the bundle, and the
 * Parcel constructor reads them back in that same order.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * 用于其他进程执行某命令的数据
 */
open class CommendData : Parcelable {

    // 执行的命令, 固定参数
    var exeCommend: String? = null

    // 命令参数
    var commendData: Bundle? = null

    constructor()

    constructor(parcel: Parcel) : this() {
        exeCommend = parcel.readString()
        // A null bundle written by writeToParcel reads back as null.
        commendData = parcel.readBundle(Bundle::class.java.classLoader)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("commend : ")
        sb.append(exeCommend)
        sb.append(",")
        // Arguments are listed only when the bundle is non-null, each as key : value followed by a
        // comma.
        commendData?.apply {
            sb.append(" params : ")
            keySet().forEach {
                val value = get(it)
                sb.append(" ${it} : ")
                sb.append(value)
                sb.append(",")
            }
        }
        return sb.toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(exeCommend)
        parcel.writeBundle(commendData)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CommendData> {
        override fun createFromParcel(parcel: Parcel): CommendData {
            return CommendData(parcel)
        }

        override fun newArray(size: Int): Array<CommendData?> {
            return arrayOfNulls(size)
        }
    }


}
