/*
 * Checks a downloaded update APK before install and stops at the first check that fails.
 * verifyApkForInstall runs the checksum gate first, so the archive is parsed only once its bytes
 * match the expected SHA-256. It then compares the package name, version code and signing
 * certificates with the running app. Helpers choose the PackageManager call by SDK level.
 */
package com.evnovia.app.core.updater

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.security.MessageDigest

object ApkVerifier {

    private val SHA256_HEX_RE = Regex(pattern = "^[a-f0-9]{64}$")

    fun normalizeSha256(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // For example, a space-padded uppercase 64-digit hex string comes back trimmed and
        // lowercased, while 63 digits, a 0x prefix or any non-hex character gives null.
        val lower = raw.trim().lowercase()
        return if (SHA256_HEX_RE.matches(lower)) lower else null
    }

    fun computeFileSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads 64 KiB at a time so a large APK is never held whole in memory; read returns -1 at
        // end of stream.
        val buffer = ByteArray(64 * 1024)
        file.inputStream().use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte give a 64-character string in the same form
        // normalizeSha256 returns, so the two compare directly.
        return digest.digest().joinToString(separator = "") { b -> "%02x".format(b) }
    }

    /**
     * Fail-closed checksum gate. Does not parse/install APKs.
     */
    fun verifyFileSha256FailClosed(apkFile: File, expectedSha256: String?): ApkVerificationResult {
        // A missing or malformed expected hash fails here instead of the check being skipped.
        val expected = normalizeSha256(expectedSha256)
            ?: return ApkVerificationResult.Failed(
                reason = ApkVerificationFailureReason.MISSING_OR_INVALID_EXPECTED_SHA256,
                detail = "Expected SHA-256 checksum is missing or invalid (fail-closed).",
            )

        // Absent paths, directories and zero-byte files are rejected before any hashing.
        if (!apkFile.exists() || !apkFile.isFile || apkFile.length() <= 0L) {
            return ApkVerificationResult.Failed(
                reason = ApkVerificationFailureReason.FILE_MISSING_OR_EMPTY,
                detail = "Downloaded APK file is missing or empty.",
            )
        }

        // Hashing exceptions become an IO_ERROR result with the exception message, so this method
        // does not throw on read failure.
        val computed = try {
            computeFileSha256(apkFile)
        } catch (err: Exception) {
            return ApkVerificationResult.Failed(
                reason = ApkVerificationFailureReason.IO_ERROR,
                detail = "Failed to hash downloaded APK: ${err.message}",
            )
        }

        // MessageDigest.isEqual compares the whole length instead of returning at the first
        // differing character.
        val matches = MessageDigest.isEqual(
            expected.toByteArray(Charsets.US_ASCII),
            computed.toByteArray(Charsets.US_ASCII),
        )
        if (!matches) {
            return ApkVerificationResult.Failed(
                reason = ApkVerificationFailureReason.SHA256_MISMATCH,
                detail = "SHA-256 mismatch: expected $expected but computed $computed.",
            )
        }

        // Only the checksum is known here, so version code is 0 and package name is empty;
        // verifyApkForInstall keeps just sha256 from this result.
        return ApkVerificationResult.Verified(
            sha256 = computed,
            versionCode = 0L,
            packageName = "",
        )
    }

    /**
     * Returns Verified only after the checksum, package, version and signer checks all pass,
     * carrying the APK's own version code and package; otherwise returns the Failed result of the
     * first check that fails.
     */
    fun verifyApkForInstall(
        context: Context,
        apkFile: File,
        expectedSha256: String?,
        currentVersionCode: Long,
    ): ApkVerificationResult {
        val shaResult = verifyFileSha256FailClosed(apkFile, expectedSha256)
        if (shaResult is ApkVerificationResult.Failed) {
            return shaResult
        }
        val verifiedSha = (shaResult as ApkVerificationResult.Verified).sha256
        val pm = context.packageManager
        // Null means the file could not be parsed as an APK.
        val apkInfo = readPackageArchiveInfo(pm, apkFile.absolutePath)
            ?: return ApkVerificationResult.Failed(
                reason = ApkVerificationFailureReason.INVALID_APK_ARCHIVE,
                detail = "Unable to parse APK package archive metadata.",
            )

        if (apkInfo.packageName != context.packageName) {
            return ApkVerificationResult.Failed(
                reason = ApkVerificationFailureReason.PACKAGE_NAME_MISMATCH,
                detail = "APK package '${apkInfo.packageName}' does not match '${context.packageName}'.",
            )
        }

        val apkVersionCode = PackageInfoCompat.getLongVersionCode(apkInfo)
        // Equal codes are refused too: with 42 installed, APKs 41 and 42 fail and 43 passes.
        if (apkVersionCode <= currentVersionCode) {
            return ApkVerificationResult.Failed(
                reason = ApkVerificationFailureReason.DOWNGRADE_BLOCKED,
                detail = "APK versionCode ($apkVersionCode) is not newer than installed ($currentVersionCode).",
            )
        }

        // Unreadable signing info for the installed app fails as a certificate mismatch rather
        // than skipping the check.
        val installedInfo = readInstalledPackageInfo(pm, context.packageName)
            ?: return ApkVerificationResult.Failed(
                reason = ApkVerificationFailureReason.SIGNING_CERT_MISMATCH,
                detail = "Unable to inspect installed app signing certificates.",
            )

        val installedCerts = extractSigningCertSha256Set(installedInfo)
        val apkCerts = extractSigningCertSha256Set(apkInfo)
        // One shared digest is enough: installed {A} against APK {A, B} passes, and an empty set
        // on either side always fails.
        val hasMatch = installedCerts.isNotEmpty() &&
            apkCerts.isNotEmpty() &&
            installedCerts.intersect(apkCerts).isNotEmpty()

        if (!hasMatch) {
            return ApkVerificationResult.Failed(
                reason = ApkVerificationFailureReason.SIGNING_CERT_MISMATCH,
                detail = "Downloaded APK signing certificate does not match the installed Seema certificate.",
            )
        }

        return ApkVerificationResult.Verified(
            sha256 = verifiedSha,
            versionCode = apkVersionCode,
            packageName = apkInfo.packageName,
        )
    }

    /**
     * Asks for signing data with the flag form each SDK level supports: PackageInfoFlags from
     * Android 13, GET_SIGNING_CERTIFICATES from Android 9, and GET_SIGNATURES before that.
     */
    private fun readPackageArchiveInfo(pm: PackageManager, apkPath: String): PackageInfo? {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                pm.getPackageArchiveInfo(apkPath, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                @Suppress("DEPRECATION")
                pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNING_CERTIFICATES)

            else ->
                @Suppress("DEPRECATION")
                pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES)
        }
    }

    private fun readInstalledPackageInfo(pm: PackageManager, packageName: String): PackageInfo? {
        // Lookup exceptions, such as the package not being found, become null, and the caller
        // treats null as a failure.
        return runCatching {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                    pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)

                else ->
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            }
        }.getOrNull()
    }

    private fun extractSigningCertSha256Set(info: PackageInfo): Set<String> {
        val sigs = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                val signingInfo = info.signingInfo ?: return emptySet()
                // With several signers the current content signers are used; with one signer the
                // certificate history is used, so an APK signed with a rotated key still shares
                // its older certificate with the installed app.
                if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners
                else signingInfo.signingCertificateHistory
            }

            else ->
                @Suppress("DEPRECATION")
                info.signatures ?: emptyArray()
        }

        // Each certificate's encoded bytes are hashed; a certificate that fails to hash is
        // dropped, and duplicates collapse in the set.
        return sigs.mapNotNull { sig ->
            runCatching {
                MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                    .joinToString("") { b -> "%02x".format(b) }
            }.getOrNull()
        }.toSet()
    }
}
