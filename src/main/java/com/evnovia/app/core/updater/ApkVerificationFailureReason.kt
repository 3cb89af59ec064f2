/*
 * Lists the reasons an update APK check can fail, carried inside ApkVerificationResult.Failed.
 */
package com.evnovia.app.core.updater

enum class ApkVerificationFailureReason {
    MISSING_OR_INVALID_EXPECTED_SHA256,
    FILE_MISSING_OR_EMPTY,
    SHA256_MISMATCH,
    INVALID_APK_ARCHIVE,
    PACKAGE_NAME_MISMATCH,
    DOWNGRADE_BLOCKED,
    SIGNING_CERT_MISMATCH,
    IO_ERROR,
}
