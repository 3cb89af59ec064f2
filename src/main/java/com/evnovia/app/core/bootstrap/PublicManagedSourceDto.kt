/*
 * Holds one source entry as decoded from JSON by kotlinx.serialization, with @SerialName mapping
 * each snake_case key onto a Kotlin property; the class carries data only and has no behaviour of
 * its own.
 */
package com.evnovia.app.core.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only id, repo_id, internal_name, display_name and adapter_type lack defaults, so decoding fails
 * when any of them is missing. Every other key may be absent and then takes its default, for
 * example version 1, language ar, priority_weight 1.0, health_status unknown and display_order
 * 100. config_json falls back to an empty JsonObject rather than null, and both list fields fall
 * back to empty lists.
 */
@Serializable
data class PublicManagedSourceDto(
    val id: String,
    @SerialName("repo_id") val repoId: String,
    @SerialName("internal_name") val internalName: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("adapter_type") val adapterType: String,
    @SerialName("manifest_url") val manifestUrl: String? = null,
    @SerialName("script_url") val scriptUrl: String? = null,
    @SerialName("script_sha256") val scriptSha256: String? = null,
    @SerialName("config_json") val configJson: JsonObject = JsonObject(emptyMap()),
    @SerialName("icon_url") val iconUrl: String? = null,
    val version: Int = 1,
    val language: String = "ar",
    @SerialName("tv_types") val tvTypes: List<String> = emptyList(),
    @SerialName("priority_weight") val priorityWeight: Double = 1.0,
    @SerialName("custom_domain_override") val customDomainOverride: String? = null,
    @SerialName("health_status") val healthStatus: String = "unknown",
    // ── CS3 columns ───────────────────────────────────────────────────────────
    @SerialName("cs3_download_url") val cs3DownloadUrl: String? = null,
    @SerialName("cs3_api_version") val cs3ApiVersion: Int? = null,
    @SerialName("cs3_status") val cs3Status: Int? = null,
    @SerialName("cs3_authors") val cs3Authors: List<String> = emptyList(),
    // ── Discovery metadata ────────────────────────────────────────────────────
    @SerialName("display_order") val displayOrder: Int = 100,
    @SerialName("is_default_home") val isDefaultHome: Boolean = false,
    @SerialName("updated_at") val updatedAt: String? = null
)
