/*
 * Describes one app build record decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto Kotlin properties through SerialName, and carries the version, APK download URL, SHA-256
 * value, Arabic and English release notes and a mandatory flag.
 */
package com.evnovia.app.core.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * versionCode, versionName, apkDownloadUrl and sha256 have no defaults, so decoding fails when any
 * of them is absent; missing optional keys take the declared defaults instead.
 */
@Serializable
data class SeemaLatestBuildDto(
    val id: String? = null,
    val platform: String = "android_mobile_tv",
    @SerialName("package_name")
    val packageName: String = "com.evnovia.app",
    @SerialName("version_code")
    val versionCode: Int,
    @SerialName("version_name")
    val versionName: String,
    @SerialName("apk_download_url")
    val apkDownloadUrl: String,
    val sha256: String,
    @SerialName("release_notes_ar")
    val releaseNotesAr: String? = null,
    @SerialName("release_notes_en")
    val releaseNotesEn: String? = null,
    @SerialName("is_mandatory")
    val isMandatory: Boolean = false,
    @SerialName("created_at")
    val createdAt: String? = null,
)
