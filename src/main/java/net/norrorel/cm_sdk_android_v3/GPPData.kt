package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data class representing GPP (Global Privacy Platform) for Kotlin/Android.
 */
@Keep
@Serializable
data class GPPData(
    @SerialName("applicableSections") val applicableSections: List<Int>? = null,
    @SerialName("cmpDisplayStatus") val cmpDisplayStatus: String? = null,
    @SerialName("cmpId") val cmpId: Int? = null,
    @SerialName("cmpStatus") val cmpStatus: String? = null,
    @SerialName("gppString") val gppString: String? = null,
    @SerialName("gppVersion") val gppVersion: String? = null,
    @SerialName("parsedSections") val parsedSections: Map<String, List<TCFSection>>? = null,
    @SerialName("sectionList") val sectionList: List<String>? = null,
    @SerialName("signalStatus") val signalStatus: String? = null,
    @SerialName("supportedAPIs") val supportedAPIs: List<String>? = null
)
