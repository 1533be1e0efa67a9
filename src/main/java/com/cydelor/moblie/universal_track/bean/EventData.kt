/*
 * Describes one tracking event, made of an optional integer type, a key and a Bundle of
 * parameters, and packs it as a Parcelable. The read order mirrors the write order: type, then
 * bundle, then key. The class is open, and EventDataCreator builds its instances through a
 * subtype.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * 事件数据
 */
open class EventData : Parcelable {

    var dataType: Int? = null // 数据类型
    var eventData: Bundle? = null // 数据bundle
    var eventKey: String? = null // event key

    constructor()

    constructor(parcel: Parcel) : this() {
        // writeValue records the value's type, so a null dataType comes back as null. The safe
        // cast also turns any value that is not an Int into null.
        dataType = parcel.readValue(Int::class.java.classLoader) as? Int ?: null
        eventData = parcel.readBundle(Bundle::class.java.classLoader)
        eventKey = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(dataType)
        parcel.writeBundle(eventData)
        parcel.writeString(eventKey)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("dataType : ")
        // When dataType is unset, this prints the text null.
        sb.append(dataType.toString())
        sb.append(",")
        sb.append(" eventKey : ")
        sb.append(eventKey)
        sb.append(",")
        eventData?.apply {
            keySet().forEach {
                val value = get(it)
                sb.append(" ${it} : ")
                sb.append(value)
                sb.append(",")
            }
        }
        return sb.toString()
    }

    companion object CREATOR : Parcelable.Creator<EventData> {
        override fun createFromParcel(parcel: Parcel): EventData {
            return EventData(parcel)
        }

        override fun newArray(size: Int): Array<EventData?> {
            return arrayOfNulls(size)
        }
    }
}
