/*
 * Models a metadata value as one of two variants, text or integer, that serialize with the type
 * tags "string" and "int". Both variants expose the same pair of views. stringValue is always
 * present. intValue is filled for IntValue and, for StringValue, only when the text parses as an
 * Int. Equality and hashing use only the stored value, not the derived views.
 */
package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unterstützte Metadatenwerte.
 */
@Serializable
@Keep
sealed class MetadataValue() {
    /**
     * Text view of the value. For IntValue(7) this defaults to "7".
     */
    abstract val stringValue: String
    /**
     * Null only for a StringValue whose text is not an Int. For example "42" gives 42 and "abc"
     * gives null.
     */
    abstract val intValue: Int?

    /**
     * String-Metadaten.
     */

    @Serializable
    @SerialName("string")
    class StringValue(val value: String, override val stringValue: String = value, override val intValue: Int? = value.toIntOrNull()) : MetadataValue() {
        // Only value is compared, so stringValue or intValue passed explicitly never affect
        // equality.
        override fun equals(other: Any?): Boolean {
            if (other !is StringValue) {
                return false
            }
            if (this.value != other.value) {
                return false
            }
            return true
        }

        // Hashes value alone, so it stays consistent with equals.
        override fun hashCode(): Int {
            return this.value.hashCode()
        }

        override fun toString(): String {
            return "StringValue(value=$value)"
        }
    }

    /**
     * Int-Metadaten.
     */

    @Serializable
    @SerialName("int")
    class IntValue(val value: Int, override val stringValue: String = "$value", override val intValue: Int = value) : MetadataValue() {
        override fun equals(other: Any?): Boolean {
            // Type is checked first, so IntValue(5) never equals StringValue("5").
            if (other !is IntValue) {
                return false
            }
            if (this.value != other.value) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            return this.value.hashCode()
        }

        override fun toString(): String {
            return "IntValue(value=$value)"

        }
    }
}
