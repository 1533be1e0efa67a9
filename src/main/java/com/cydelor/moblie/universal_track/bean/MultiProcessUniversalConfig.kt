/*
 * Carries initialization settings between processes as a Parcelable: app id, app name, a Bundle of
 * per-channel setup and a debug switch. Fields are written and read in the same fixed order, and
 * the Boolean travels as a single byte.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * 用于跨进程传递初始化配置
 */
class MultiProcessUniversalConfig : Parcelable {

    var appId: String? = null
    var appName: String? = null // 当前调用sdk app名字
    var channelInitConfig: Bundle? = null
    var isDebug = false

    constructor()

    constructor(`in`: Parcel) : this() {
        appId = `in`.readString()
        appName = `in`.readString()
        channelInitConfig = `in`.readBundle(Bundle::class.java.classLoader)
        // Any nonzero byte reads as true, and writeToParcel writes only 1 for true and 0 for
        // false.
        isDebug = `in`.readByte().toInt() != 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(appId)
        dest.writeString(appName)
        dest.writeBundle(channelInitConfig)
        dest.writeByte((if (isDebug) 1 else 0).toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MultiProcessUniversalConfig> {
        override fun createFromParcel(parcel: Parcel): MultiProcessUniversalConfig {
            return MultiProcessUniversalConfig(parcel)
        }

        override fun newArray(size: Int): Array<MultiProcessUniversalConfig?> {
            return arrayOfNulls(size)
        }
    }

}
