package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Standard purpose
 */
@Serializable
@Keep
data class Purpose(
    @Serializable(with = FlexibleIdSerializer::class) val id: FlexibleId,
    val name: String
)
