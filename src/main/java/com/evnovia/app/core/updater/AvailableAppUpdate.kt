/*
 * Describes a newer build offered for install: its version, APK URL, expected SHA-256 digest,
 * notes in two languages and mandatory flag.
 */
package com.evnovia.app.core.updater

data class AvailableAppUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkDownloadUrl: String,
    val expectedSha256: String,
    val releaseNotesAr: String?,
    val releaseNotesEn: String?,
    val isMandatory: Boolean,
    val source: String
)
