/*
 * Models the fields the updater reads from a GitHub release JSON payload, with defaults so that
 * absent keys still deserialize.
 */
package com.evnovia.app.core.updater

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GitHubReleaseResponse(
    val draft: Boolean = false,
    val prerelease: Boolean = false,
    @SerialName("tag_name") val tagName: String? = null,
    val assets: List<GitHubReleaseAsset> = emptyList(),
)
