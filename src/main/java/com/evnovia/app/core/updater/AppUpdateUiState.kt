/*
 * Models each stage of an app update as one sealed set of states, from checking through download,
 * verification and install, with two derived properties that give the UI the pending update and
 * decide whether the update dialog shows.
 */
package com.evnovia.app.core.updater

/**
 * UI state for the in-app updater.
 *
 * [AvailableAppUpdate] is nullable in [Error]; the dialog is only shown for an error that has an update.
 */
sealed interface AppUpdateUiState {
    data object Idle : AppUpdateUiState
    data object Checking : AppUpdateUiState
    data object UpToDate : AppUpdateUiState
    data class Available(val update: AvailableAppUpdate) : AppUpdateUiState
    data class PermissionRequired(val update: AvailableAppUpdate) : AppUpdateUiState
    data class Downloading(val update: AvailableAppUpdate, val progress: Float) : AppUpdateUiState
    data class Verifying(val update: AvailableAppUpdate) : AppUpdateUiState
    data class Installing(val update: AvailableAppUpdate) : AppUpdateUiState
    data object Installed : AppUpdateUiState
    data class Error(
        val update: AvailableAppUpdate?,
        val messageAr: String,
        val messageEn: String,
    ) : AppUpdateUiState

    /**
     * Returns the update carried by whichever state holds one; Idle, Checking, UpToDate and
     * Installed yield null, as does an Error without an update.
     */
    val activeUpdate: AvailableAppUpdate?
        get() = when (this) {
            is Available -> update
            is PermissionRequired -> update
            is Downloading -> update
            is Verifying -> update
            is Installing -> update
            is Error -> update
            else -> null
        }

    /**
     * Installed keeps the dialog visible even though its activeUpdate is null.
     */
    val isDialogVisible: Boolean
        get() = this is Available ||
            this is PermissionRequired ||
            this is Downloading ||
            this is Verifying ||
            this is Installing ||
            this is Installed ||
            (this is Error && update != null)
}
