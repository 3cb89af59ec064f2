/*
 * Outcomes of a package install, where Failed carries the status code plus messageAr and messageEn
 * texts.
 */
package com.evnovia.app.core.updater

sealed interface InstallStatusEvent {
    data object Success : InstallStatusEvent
    data object PendingUserAction : InstallStatusEvent
    data class Failed(
        val statusCode: Int,
        val messageAr: String,
        val messageEn: String,
    ) : InstallStatusEvent
}
