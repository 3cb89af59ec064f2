/*
 * Boosts loudness by driving an Android LoudnessEnhancer on the player's audio session. The boost
 * level is stored apart from the effect, so it can be set before attaching, and each attach or
 * level change reapplies it. Moving to a new session frees the old effect first, and release frees
 * the last one.
 */
package com.evnovia.app.core.player.engine

import android.media.audiofx.LoudnessEnhancer
import kotlin.math.roundToInt

class PlayerAudioBoostController {
    private var currentAudioSessionId: Int = UNSET_AUDIO_SESSION_ID
    private var enhancer: LoudnessEnhancer? = null
    private var currentBoostLevel: Float = MIN_BOOST_LEVEL

    fun attachToAudioSession(audioSessionId: Int) {
        // For the same session with a live effect, only the gain is reapplied and nothing is
        // recreated.
        if (audioSessionId == currentAudioSessionId && enhancer != null) {
            applyCurrentGain()
            return
        }
        release()
        currentAudioSessionId = audioSessionId
        if (audioSessionId <= UNSET_AUDIO_SESSION_ID) return

        // If creation fails, enhancer stays null and gain calls do nothing.
        enhancer = runCatching { LoudnessEnhancer(audioSessionId) }.getOrNull()
        applyCurrentGain()
    }

    fun setBoostLevel(boostLevel: Float) {
        currentBoostLevel = boostLevel.coerceIn(MIN_BOOST_LEVEL, MAX_BOOST_LEVEL)
        applyCurrentGain()
    }

    fun currentGainMillibels(): Int = computeGainMillibels(currentBoostLevel)

    fun release() {
        runCatching {
            enhancer?.setEnabled(false)
            enhancer?.release()
        }
        enhancer = null
        currentAudioSessionId = UNSET_AUDIO_SESSION_ID
    }

    private fun applyCurrentGain() {
        val fx = enhancer ?: return
        val gainMb = computeGainMillibels(currentBoostLevel)
        runCatching {
            fx.setTargetGain(gainMb)
            // Level 1.0 gives 0 mB, so the effect is switched off.
            fx.setEnabled(gainMb > 0)
        }
    }

    companion object {
        const val MIN_BOOST_LEVEL = 1.0f
        const val MAX_BOOST_LEVEL = 2.0f
        const val MAX_GAIN_MILLIBELS = 1500

        private const val UNSET_AUDIO_SESSION_ID = 0

        // Maps a boost level in [1, 2] linearly onto a gain of 0..MAX_GAIN_MILLIBELS.
        fun computeGainMillibels(boostLevel: Float): Int {
            // For example, level 1.5 gives 0.5 and so 750 mB, while levels outside [1, 2] clamp to
            // 0 or 1500.
            val normalized = (boostLevel - MIN_BOOST_LEVEL).coerceIn(0f, 1f)
            return (MAX_GAIN_MILLIBELS * normalized).roundToInt().coerceIn(0, MAX_GAIN_MILLIBELS)
        }
    }
}
