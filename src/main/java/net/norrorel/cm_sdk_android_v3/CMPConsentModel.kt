package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import serializers.ConsentModeSerializer

/**
 * Keeps the class and its members from being stripped or renamed by code shrinking.
 */
@Keep
@Serializable
data class CMPConsentModel(
    @SerialName("cmpString") val cmpStringBase64Encoded: String? = null,
    @SerialName("addtlConsent") val googleAdditionalConsent: String? = null,
    @SerialName("consentstring") val consentString: String? = null,
    val gdprApplies: Boolean? = null,
    val googleVendorConsents: Map<String, Boolean>? = null,
    val hasGlobalScope: Boolean? = null,
    val publisherCC: String? = null,
    val regulation: Int? = null,
    val regulationKey: String? = null,
    @SerialName("tcfcompliant") val tcfCompliant: Boolean? = null,
    @SerialName("tcfversion") val tcfVersion: Int? = null,
    val lastButtonEvent: Int? = null,
    @SerialName("tcfcaversion") val tcfcaVersion: Int? = null,
    @SerialName("gppversions") val gppVersions: List<String>? = null,
    @SerialName("uspstring") val uspString: String? = null,
    val vendorsList: List<Vendor>? = null,
    val purposesList: List<Purpose>? = null,
    val purposeLI: Map<String, Boolean>? = null,
    val vendorLI: Map<String, Boolean>? = null,
    val vendorConsents: Map<String, Boolean>? = null,
    val purposeConsents: Map<String, Boolean>? = null,
    val metadata: List<CmpMetadata>? = null,
    val userChoiceExists: Boolean? = null,
    val purModeActive: Boolean? = null,
    val purModeLoggedIn: Boolean? = null,
    val purModeLogic: Int? = null,
    val consentExists: Boolean? = null,
    @SerialName("consentmode")
    @Serializable(with = ConsentModeSerializer::class)
    val consentMode: Map<ConsentType, ConsentModeStatus>? = null,
    val gppdata: GPPData? = null,
) {

    /**
     * Exports the CMP information as a base64 encoded string.
     * @return The base64 encoded CMP information string.
     */
    fun exportCMPInfo(): String {
        // Never returns null; a missing string is exported as "".
        return this.cmpStringBase64Encoded.orEmpty()
    }

    /**
     * Retrieves a list of all purpose IDs available.
     * @return A list of all purpose IDs as strings.
     */
    val allPurposesIDs: List<String>
        get() = this.purposesList?.map { it.id.asString() } ?: emptyList()

    /**
     * Retrieves a list of all vendor IDs available.
     * @return A list of all vendor IDs as strings.
     */
    val allVendorsIDs: List<String>
        get() = this.vendorsList?.map { it.id.asString() } ?: emptyList()

    /**
     * Determines the IDs of all disabled purposes for the user.
     * @return A list of IDs for purposes that are disabled.
     */
    val disabledPurposesIDs: List<String>
        get() = (this.allPurposesIDs.toSet() - this.enabledPurposesIDs.toSet()).toList()

    /**
     * Determines the IDs of all disabled vendors for the user.
     * @return A list of IDs for vendors that are disabled.
     */
    val disabledVendorsIDs: List<String>
        get() = (this.allVendorsIDs.toSet() - this.enabledVendorsIDs.toSet()).toList()

    /**
     * Determines the IDs of all enabled purposes for the user.
     * @return A list of IDs for purposes that are enabled.
     */
    val enabledPurposesIDs: List<String>
        get() = this.purposeConsents?.filterValues { it }?.keys?.toList() ?: emptyList()

    /**
     * Determines the IDs of all enabled vendors for the user.
     * @return A list of IDs for vendors that are enabled.
     */
    val enabledVendorsIDs: List<String>
        get() = this.vendorConsents?.filterValues { it }?.keys?.toList() ?: emptyList()

    /**
     * Retrieves the consent status for a specific purpose.
     * @param id The ID of the purpose to check.
     * @return The consent status of the purpose.
     */
    internal fun getStatusForPurpose(id: String): ConsentStatus {
        // Lookups lowercase the id, so only lowercase keys in purposeConsents can match. A missing
        // key or a false value gives DENIED, and only a null map gives CHOICE_DOESNT_EXIST.
        return this.purposeConsents?.let { consents ->
            if (consents[id.lowercase()] == true) ConsentStatus.GRANTED
            else ConsentStatus.DENIED
        } ?: ConsentStatus.CHOICE_DOESNT_EXIST
    }

    /**
     * Retrieves the consent status for a specific vendor.
     * @param id The ID of the vendor to check.
     * @return The consent status of the vendor.
     */
    internal fun getStatusForVendor(id: String): ConsentStatus {
        // Same rule as for purposes: the id is lowercased before lookup, and only a null map gives
        // CHOICE_DOESNT_EXIST.
        return this.vendorConsents?.let { consents ->
            if (consents[id.lowercase()] == true) ConsentStatus.GRANTED
            else ConsentStatus.DENIED
        } ?: ConsentStatus.CHOICE_DOESNT_EXIST
    }

    /**
     * Checks if consent has been granted for a specific purpose.
     * @param id The ID of the purpose to check.
     * @return True if consent has been granted for the purpose, otherwise false.
     */
    fun hasPurposeConsent(id: String): Boolean {
        return this.getStatusForPurpose(id).toBoolean()
    }

    /**
     * Checks if the user has made a choice regarding consents.
     * @return True if the user has made a consent choice, otherwise false.
     */
    fun hasUserChoice(): Boolean {
        // Only the consent string is checked here. Null or "" counts as no choice, whatever
        // userChoiceExists holds.
        return !this.consentString.isNullOrEmpty()
    }

    /**
     * Checks if consent has been granted for a specific vendor.
     * @param id The ID of the vendor to check.
     * @return True if consent has been granted for the vendor, otherwise false.
     */
    fun hasVendorConsent(id: String): Boolean {
        return this.getStatusForVendor(id).toBoolean()
    }

    companion object {
        /**
         * Shared decoder for this model. Since every property defaults to null, sparse payloads
         * still decode.
         */
        internal val json = Json {
            // Lets payloads carry fields this model does not declare without failing the decode.
            ignoreUnknownKeys = true
            // Accepts relaxed JSON such as unquoted strings and keys.
            isLenient = true
            // Per kotlinx.serialization, a JSON null for a non-null property, or an unknown enum
            // name, falls back to the property's default instead of failing.
            coerceInputValues = true
        }
    }
}
