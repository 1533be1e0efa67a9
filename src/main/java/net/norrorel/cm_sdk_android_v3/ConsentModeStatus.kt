package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status of a single consent type: either "granted" or "denied".
 */
@Keep
@Serializable
public enum class ConsentModeStatus {
    /**
     * The lowercase serial names are the wire values; renaming a constant does not change them.
     */
    @SerialName("granted") GRANTED,
    @SerialName("denied") DENIED;
}
