/*
 * Outcome of an APK check: Verified holds hash, version code and package; Failed holds a reason
 * and a message.
 */
package com.evnovia.app.core.updater

sealed interface ApkVerificationResult {
    data class Verified(
        val sha256: String,
        val versionCode: Long,
        val packageName: String,
    ) : ApkVerificationResult

    data class Failed(
        val reason: ApkVerificationFailureReason,
        val detail: String,
    ) : ApkVerificationResult
}
