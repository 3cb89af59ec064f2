/*
 * Holds a release file's name and download URL, decoded from JSON where the URL key is
 * browser_download_url.
 */
package com.evnovia.app.core.updater

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GitHubReleaseAsset(
    val name: String,
    @SerialName("browser_download_url") val browserDownloadUrl: String,
)
