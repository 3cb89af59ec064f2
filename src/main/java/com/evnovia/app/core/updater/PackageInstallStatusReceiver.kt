/*
 * Turns the PackageInstaller status broadcast into InstallStatusEvent values posted on
 * InstallStatusBus. onReceive reads the status code and the optional system message, then maps
 * each recognised code to a fixed event. On success it clears the cached update files first. On
 * pending user action it also launches the system confirmation screen carried in the intent, using
 * extractConfirmIntent to choose the extra getter that suits the SDK level.
 */
package com.evnovia.app.core.updater

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

class PackageInstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, which has no branch of its own, so it
        // lands in the else case.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        // orEmpty turns a missing message into an empty string, letting the else branch's
        // isNotBlank check choose the fallback wording.
        val rawStatusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                // Downloaded files are deleted only on success and before Success is emitted, so
                // failed attempts leave them in the cache.
                InstallStatusBus.cleanupUpdatesDir(context)
                InstallStatusBus.emit(InstallStatusEvent.Success)
            }

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // PendingUserAction is emitted before any launch attempt. If the intent has no
                // confirm intent, nothing further happens.
                InstallStatusBus.emit(InstallStatusEvent.PendingUserAction)
                val confirmIntent = extractConfirmIntent(intent)
                if (confirmIntent != null) {
                    // A receiver's Context is not an Activity, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // A failed launch adds a Failed event with STATUS_FAILURE and the exception
                    // message, following the PendingUserAction already sent.
                    runCatching { context.startActivity(confirmIntent) }
                        .onFailure { error ->
                            InstallStatusBus.emit(
                                InstallStatusEvent.Failed(
                                    statusCode = PackageInstaller.STATUS_FAILURE,
                                    messageAr = "تعذر فتح نافذة تأكيد التثبيت على الجهاز.",
                                    messageEn = "Unable to launch system install confirmation: ${error.message}",
                                )
                            )
                        }
                }
            }

            PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                InstallStatusBus.emit(
                    InstallStatusEvent.Failed(
                        statusCode = status,
                        messageAr = "تم حظر التثبيت بواسطة إعدادات أمان الجهاز.",
                        messageEn = "Installation was blocked by device security policies.",
                    )
                )
            }

            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                InstallStatusBus.emit(
                    InstallStatusEvent.Failed(
                        statusCode = status,
                        messageAr = "تم إلغاء عملية التثبيت من قبل المستخدم.",
                        messageEn = "Installation was cancelled by the user.",
                    )
                )
            }

            PackageInstaller.STATUS_FAILURE_INVALID -> {
                InstallStatusBus.emit(
                    InstallStatusEvent.Failed(
                        statusCode = status,
                        messageAr = "ملف التحديث غير صالح أو تالف.",
                        messageEn = "The downloaded update package is invalid or corrupted.",
                    )
                )
            }

            PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                InstallStatusBus.emit(
                    InstallStatusEvent.Failed(
                        statusCode = status,
                        messageAr = "تعارض في التوقيع الرقمي مع الإصدار المثبّت حالياً.",
                        messageEn = "Package signature conflict with the currently installed version.",
                    )
                )
            }

            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                InstallStatusBus.emit(
                    InstallStatusEvent.Failed(
                        statusCode = status,
                        messageAr = "لا توجد مساحة تخزين كافية لتثبيت التحديث.",
                        messageEn = "Insufficient storage space to install the update.",
                    )
                )
            }

            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                InstallStatusBus.emit(
                    InstallStatusEvent.Failed(
                        statusCode = status,
                        messageAr = "هذا الإصدار غير متوافق مع نظام الجهاز الحالي.",
                        messageEn = "This update package is incompatible with this device.",
                    )
                )
            }

            else -> {
                // Any unlisted code is handled here. For example, a missing status extra and no
                // system message give STATUS_FAILURE (1) and the text "Update installation failed
                // (status 1)."
                InstallStatusBus.emit(
                    InstallStatusEvent.Failed(
                        statusCode = status,
                        messageAr = "فشل تثبيت التحديث ($status). يرجى المحاولة مجدداً.",
                        messageEn = if (rawStatusMessage.isNotBlank()) {
                            "Update installation failed ($status): $rawStatusMessage"
                        } else {
                            "Update installation failed (status $status)."
                        },
                    )
                )
            }
        }
    }

    /**
     * Returns null when the broadcast carries no EXTRA_INTENT, and onReceive then skips the
     * launch.
     */
    private fun extractConfirmIntent(intent: Intent): Intent? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 (TIRAMISU) and later the class-typed overload is used. Older versions fall
            // back to the deprecated untyped one.
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
    }
}
