package com.evnovia.app.core.player.service

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class SeemaPipController @Inject constructor() {
    private val _isInPictureInPictureMode = MutableStateFlow(false)
    val isInPictureInPictureMode = _isInPictureInPictureMode.asStateFlow()

    private val _isEnteringPip = MutableStateFlow(false)
    val isEnteringPip = _isEnteringPip.asStateFlow()

    /**
     * Whether a player is currently active.
     */
    private val _isPlayerActive = MutableStateFlow(false)
    val isPlayerActive: StateFlow<Boolean> = _isPlayerActive.asStateFlow()

    /**
     * Check registered by the host, consulted by [shouldAutoEnterPipOnUserLeave].
     */
    @Volatile
    private var autoPipEligibilityCheck: (() -> Boolean)? = null

    fun setInPictureInPictureMode(inPip: Boolean) {
        _isInPictureInPictureMode.value = inPip
        // Any reported mode, entered or left, ends a pending entry.
        _isEnteringPip.value = false
    }

    fun markEnteringPip(entering: Boolean) {
        _isEnteringPip.value = entering
    }

    fun setPlayerActive(active: Boolean) {
        _isPlayerActive.value = active
        // A pending entry is dropped when the player goes inactive, so a stale flag cannot block a
        // later pause.
        if (!active) _isEnteringPip.value = false
    }

    fun registerAutoPipEligibility(check: (() -> Boolean)?) {
        autoPipEligibilityCheck = check
    }

    /**
     * Result of the registered eligibility check; false when none is registered
     * or the check throws.
     */
    fun shouldAutoEnterPipOnUserLeave(): Boolean =
        runCatching { autoPipEligibilityCheck?.invoke() == true }.getOrDefault(false)

    /**
     * Shared host lifecycle policy for onUserLeaveHint/onPause.
     *
     * Never pauses while background audio is enabled; otherwise pauses unless the
     * activity is in PiP, local state reports PiP or a pending PiP entry, or PiP is
     * about to be entered automatically.
     */
    fun shouldPauseOnHostPause(
        activityInPipMode: Boolean,
        isBackgroundAudioEnabled: Boolean,
    ): Boolean {
        // Background audio takes precedence over every PiP state.
        if (isBackgroundAudioEnabled) return false
        val isInLocalPip = activityInPipMode ||
            _isInPictureInPictureMode.value ||
            _isEnteringPip.value ||
            shouldAutoEnterPipOnUserLeave()
        return !isInLocalPip
    }

    /**
     * On stop, PiP state is not consulted. Only background audio keeps playback going.
     */
    fun shouldPauseOnHostStop(isBackgroundAudioEnabled: Boolean): Boolean = !isBackgroundAudioEnabled
}
