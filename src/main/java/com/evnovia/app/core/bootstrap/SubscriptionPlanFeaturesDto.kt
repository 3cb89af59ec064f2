/*
 * Holds plan feature flags and limits read from snake_case JSON keys; any key missing from the
 * payload falls back to its default, such as five profiles.
 */
package com.evnovia.app.core.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionPlanFeaturesDto(
    @SerialName("ad_free")
    val adFree: Boolean = true,
    @SerialName("offline_downloads")
    val offlineDownloads: Boolean = true,
    @SerialName("max_quality")
    val maxQuality: String = "4k",
    @SerialName("max_profiles")
    val maxProfiles: Int = 5,
    @SerialName("max_devices")
    val maxDevices: Int = 3
)
