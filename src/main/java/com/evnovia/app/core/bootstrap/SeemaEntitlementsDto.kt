/*
 * Holds a user's plan entitlements decoded from snake_case JSON, with every field defaulted so
 * missing keys yield a non-VIP, single-profile, single-device, 1080p set.
 */
package com.evnovia.app.core.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Constructor defaults fill in any key absent from the payload, so a partial response still
 * decodes.
 */
@Serializable
data class SeemaEntitlementsDto(
    @SerialName("is_vip")           val isVip: Boolean = false,
    @SerialName("plan_code")        val planCode: String? = null,
    @SerialName("ad_free")          val adFree: Boolean = false,
    @SerialName("offline_downloads") val offlineDownloads: Boolean = false,
    @SerialName("max_quality")      val maxQuality: String = "1080p",
    @SerialName("max_profiles")     val maxProfiles: Int = 1,
    @SerialName("max_devices")      val maxDevices: Int = 1,
    @SerialName("expires_at")       val expiresAt: String? = null,
) {
    companion object {
        /**
         * Built only from the defaults, so it equals what an empty JSON object decodes to.
         */
        val FREE = SeemaEntitlementsDto()
    }
}
