/*
 * Runs the in-app update flow as a StateFlow of AppUpdateUiState. checkForUpdates asks
 * SeemaReleaseUpdater for a newer build and publishes Available, UpToDate or Error. startUpdate
 * downloads the APK with progress, passes it to verifyAndInstallApk, and then moves to Installing
 * or Error. A collector started in init listens to InstallStatusBus and moves the state to
 * Installing, Installed or Error as install events arrive. Without install permission the state
 * becomes PermissionRequired, and onInstallPermissionReturned resumes from there.
 * dismissIfOptional cancels the download and resets to Idle unless the active update is mandatory.
 */
package com.evnovia.app.core.updater

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evnovia.app.BuildConfig
import com.evnovia.app.core.bootstrap.SeemaLatestBuildDto
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppUpdateViewModel @Inject constructor(
    private val updater: SeemaReleaseUpdater,
) : ViewModel() {

    private val _uiState = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Idle)
    val uiState: StateFlow<AppUpdateUiState> = _uiState.asStateFlow()

    /**
     * Holds the single running download so that a new startUpdate call or a dismissal can cancel
     * it.
     */
    private var downloadJob: Job? = null

    /**
     * The collector lives as long as viewModelScope, so install events still reach the state after
     * startUpdate's job has finished.
     */
    init {
        viewModelScope.launch {
            InstallStatusBus.events.collect { event ->
                when (event) {
                    InstallStatusEvent.PendingUserAction -> {
                        // The state moves to Installing only when the current state carries an
                        // update; from a state without one, nothing changes.
                        val current = _uiState.value.activeUpdate
                        if (current != null) {
                            _uiState.value = AppUpdateUiState.Installing(current)
                        }
                    }
                    InstallStatusEvent.Success -> {
                        _uiState.value = AppUpdateUiState.Installed
                    }
                    is InstallStatusEvent.Failed -> {
                        // The update from the current state, or null if it has none, is kept with
                        // the error message.
                        _uiState.value = AppUpdateUiState.Error(
                            update = _uiState.value.activeUpdate,
                            messageAr = event.messageAr,
                            messageEn = event.messageEn,
                        )
                    }
                }
            }
        }
    }

    fun checkForUpdates(
        bootstrapLatestBuild: SeemaLatestBuildDto? = null,
        minSupportedVersionCode: Int = 1,
        userInitiated: Boolean = false,
    ) {
        // While a download, verification or install is running, a new check is ignored so it
        // cannot replace that state.
        if (_uiState.value is AppUpdateUiState.Downloading || _uiState.value is AppUpdateUiState.Verifying
            || _uiState.value is AppUpdateUiState.Installing) return

        viewModelScope.launch {
            // Background checks skip Checking, so the UI keeps its current state until a result
            // arrives.
            if (userInitiated) _uiState.value = AppUpdateUiState.Checking

            // A user-initiated check ignores the build info delivered with bootstrap.
            val result = updater.checkForUpdate(
                bootstrapLatestBuild = if (userInitiated) null else bootstrapLatestBuild,
                minSupportedVersionCode = minSupportedVersionCode,
                currentVersionCode = BuildConfig.VERSION_CODE,
            )

            result.onSuccess { update ->
                val state = _uiState.value
                // The state is checked again after the suspending call, because startUpdate may
                // have begun in the meantime.
                if (state is AppUpdateUiState.Downloading || state is AppUpdateUiState.Verifying
                    || state is AppUpdateUiState.Installing) return@onSuccess
                _uiState.value = if (update != null) {
                    AppUpdateUiState.Available(update)
                } else if (userInitiated) {
                    AppUpdateUiState.UpToDate
                } else {
                    // A background check that finds no update leaves the state unchanged.
                    _uiState.value
                }
            }
            // Failures of background checks are dropped silently; only a user-initiated check
            // shows an error.
            result.onFailure { error ->
                if (userInitiated) {
                    _uiState.value = AppUpdateUiState.Error(
                        update = null,
                        messageAr = "تعذر التحقق من التحديثات حالياً.",
                        messageEn = error.message ?: "Unable to check for updates right now.",
                    )
                }
            }
        }
    }

    fun startUpdate(update: AvailableAppUpdate) {
        // Without install permission nothing is downloaded, and the update is held in
        // PermissionRequired for onInstallPermissionReturned.
        if (!updater.canRequestPackageInstalls()) {
            _uiState.value = AppUpdateUiState.PermissionRequired(update)
            return
        }

        // Any earlier download is cancelled so that two jobs never write progress into the same
        // state.
        downloadJob?.cancel()
        downloadJob = viewModelScope.launch {
            try {
                _uiState.value = AppUpdateUiState.Downloading(update, 0f)
                // Each progress callback replaces the state with a new Downloading value carrying
                // that fraction.
                val apkFile: File = updater.downloadApk(update) { progress ->
                    _uiState.value = AppUpdateUiState.Downloading(update, progress)
                }

                _uiState.value = AppUpdateUiState.Verifying(update)
                val verification = updater.verifyAndInstallApk(
                    apkFile = apkFile,
                    update = update,
                    currentVersionCode = BuildConfig.VERSION_CODE.toLong(),
                )

                when (verification) {
                    is ApkVerificationResult.Verified -> {
                        _uiState.value = AppUpdateUiState.Installing(update)
                    }
                    is ApkVerificationResult.Failed -> {
                        // The Arabic message shows the name of the failure reason's enum, while
                        // the English message shows its detail text.
                        _uiState.value = AppUpdateUiState.Error(
                            update = update,
                            messageAr = "فشل التحقق الأمني من ملف التحديث (${verification.reason.name}).",
                            messageEn = "APK security verification failed: ${verification.detail}",
                        )
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that a dismissal or a newer startUpdate call ends
                // the job instead of showing an error.
                throw exception
            } catch (error: Exception) {
                _uiState.value = AppUpdateUiState.Error(
                    update = update,
                    messageAr = "حدث خطأ أثناء تحميل التحديث. يرجى المحاولة مجدداً.",
                    messageEn = error.message ?: "Update download failed.",
                )
            }
        }
    }

    fun onInstallPermissionReturned() {
        // Does nothing unless the state is PermissionRequired; if permission is still missing, the
        // state stays as it is.
        val state = _uiState.value as? AppUpdateUiState.PermissionRequired ?: return
        val pendingUpdate = state.update
        if (updater.canRequestPackageInstalls()) {
            startUpdate(pendingUpdate)
        }
    }

    fun dismissIfOptional() {
        val current = _uiState.value
        // Mandatory updates cannot be dismissed; with no active update the comparison is false, so
        // dismissal goes ahead.
        if (current.activeUpdate?.isMandatory == true) return
        downloadJob?.cancel()
        _uiState.value = AppUpdateUiState.Idle
    }
}
