/*
 * Models an identifier that may arrive either as a number or as text, using a sealed polymorphic
 * hierarchy whose subclasses are tagged "int" or "string" when serialized. Both subclasses expose
 * a stringValue, and each derives an intValue at construction. For StringId that intValue is null
 * when the text does not parse as an Int.
 */
package net.norrorel.cm_sdk_android_v3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal sealed class FlexibleId {
    abstract val stringValue: String

    @Serializable
    @SerialName("int")
    class IntId(val value: Int, override val stringValue: String = value.toString(), val intValue: Int = value): FlexibleId() {
        // Equality and hash code consider only the raw value.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is IntId) return false
            return value == other.value
        }

        override fun hashCode(): Int = value.hashCode()

        override fun toString(): String = "IntId(value=$value)"
    }

    @Serializable
    @SerialName("string")
    class StringId(val value: String, override val stringValue: String = value, val intValue: Int? = value.toIntOrNull()): FlexibleId() {
        // Equality and hash code consider only the raw value.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Because the class is checked first, IntId(7) and StringId("7") are never equal.
            if (other !is StringId) return false
            return value == other.value
        }

        override fun hashCode(): Int = value.hashCode()

        override fun toString(): String = "StringId(value=$value)"
    }
}
