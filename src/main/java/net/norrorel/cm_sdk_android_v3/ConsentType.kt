/*
 * Enumerates the four consent categories, each serialized by kotlinx.serialization under its
 * snake_case name and kept through code shrinking by @Keep.
 */
package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable
public enum class ConsentType {
    @SerialName("analytics_storage") ANALYTICS_STORAGE,
    @SerialName("ad_storage") AD_STORAGE,
    @SerialName("ad_user_data") AD_USER_DATA,
    @SerialName("ad_personalization") AD_PERSONALIZATION;
}
