/*
 * Holds one public source repository record for kotlinx.serialization, mapping snake_case keys
 * such as repo_url onto Kotlin properties.
 */
package com.evnovia.app.core.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name, repo_type and repo_url must be present; missing optional keys become null, or 1
 * for manifest_version and revision.
 */
@Serializable
data class PublicSourceRepositoryDto(
    val id: String,
    val name: String,
    @SerialName("repo_type") val repoType: String,
    @SerialName("repo_url") val repoUrl: String,
    val description: String? = null,
    @SerialName("icon_url") val iconUrl: String? = null,
    @SerialName("manifest_version") val manifestVersion: Int = 1,
    val revision: Int = 1,
    @SerialName("updated_at") val updatedAt: String? = null,
)
