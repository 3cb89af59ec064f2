package com.evnovia.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO for cloud account preferences.
 */
@Serializable
data class CloudAccountPreferencesDto(
    @SerialName("preferred_quality") val preferredQuality: String? = null,
    @SerialName("preferred_language") val preferredLanguage: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null
)
