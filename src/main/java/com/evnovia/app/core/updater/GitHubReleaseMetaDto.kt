/*
 * Describes an available app build as decoded from JSON: version code and name, APK download URL,
 * a sha256 string, two optional release-note texts and a mandatory flag.
 */
package com.evnovia.app.core.updater

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when version_code, version_name, apk_download_url or sha256 is absent; every
 * other key may be omitted and takes its default.
 */
@Serializable
data class GitHubReleaseMetaDto(
    @SerialName("package_name") val packageName: String? = null,
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    @SerialName("apk_download_url") val apkDownloadUrl: String,
    val sha256: String,
    @SerialName("release_notes_ar") val releaseNotesAr: String? = null,
    @SerialName("release_notes_en") val releaseNotesEn: String? = null,
    @SerialName("is_mandatory") val isMandatory: Boolean = false,
)
