/*
 * Holds eight nullable attribution strings and carries them across process or component boundaries
 * as a Parcelable. The Parcel constructor reads the strings in exactly the order writeToParcel
 * writes them, so adding, removing or reordering a field means changing both together, or values
 * shift into the wrong properties. The CREATOR companion is what the framework uses to rebuild
 * instances, and toString prints every field, with unset ones shown as null.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Parcel
import android.os.Parcelable

class AdjustAttributionBean : Parcelable{

    var trackerToken: String? = null
    var trackerName: String? = null
    var network: String? = null
    var campaign: String? = null
    var adgroup: String? = null
    var creative: String? = null
    var clickLabel: String? = null
    var adid: String? = null

    /**
     * The empty constructor lets callers fill fields one at a time, and the Parcel constructor
     * delegates to it first.
     */
    constructor()

    constructor(parcel: Parcel) : this() {
        trackerToken = parcel.readString()
        trackerName = parcel.readString()
        network = parcel.readString()
        campaign = parcel.readString()
        adgroup = parcel.readString()
        creative = parcel.readString()
        clickLabel = parcel.readString()
        adid = parcel.readString()
    }

    override fun toString(): String {
        return "trackerToken:" + trackerToken + ",trackerName:" + trackerName + ",network:" + network +
                ",campaign:" + campaign + ",adgroup:" + adgroup + ",creative:" + creative + ",clickLabel:" +
                clickLabel + ",adid:" + adid
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(trackerToken)
        parcel.writeString(trackerName)
        parcel.writeString(network)
        parcel.writeString(campaign)
        parcel.writeString(adgroup)
        parcel.writeString(creative)
        parcel.writeString(clickLabel)
        parcel.writeString(adid)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AdjustAttributionBean> {
        override fun createFromParcel(parcel: Parcel): AdjustAttributionBean {
            return AdjustAttributionBean(parcel)
        }

        override fun newArray(size: Int): Array<AdjustAttributionBean?> {
            return arrayOfNulls(size)
        }
    }

}
