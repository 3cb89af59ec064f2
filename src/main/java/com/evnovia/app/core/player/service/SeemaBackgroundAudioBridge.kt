package com.evnovia.app.core.player.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bridges the in-screen player instance to the [SeemaMediaPlaybackService].
 *
 * The visible screen owns the [ExoPlayer]; [activate] publishes the player so
 * [SeemaMediaPlaybackService] can attach a media session to it, and [deactivate]
 * clears the bridged state and stops the service.
 */
@Singleton
class SeemaBackgroundAudioBridge @Inject constructor() {
    @Volatile
    var activePlayer: ExoPlayer? = null
        private set

    @Volatile
    private var onNextEpisodeAction: (() -> Unit)? = null

    @Volatile
    private var hasNextEpisodeProvider: (() -> Boolean)? = null

    /**
     * Set by the running [SeemaMediaPlaybackService] so that a newly supplied player
     * is attached to its existing media session.
     */
    @Volatile
    private var servicePlayerUpdater: ((ExoPlayer) -> Unit)? = null

    private val _isBackgroundAudioActive = MutableStateFlow(false)
    val isBackgroundAudioActive: StateFlow<Boolean> = _isBackgroundAudioActive.asStateFlow()

    internal fun registerServicePlayerUpdater(updater: ((ExoPlayer) -> Unit)?) {
        servicePlayerUpdater = updater
    }

    /**
     * Publish [player] so a [SeemaMediaPlaybackService] can attach a media session
     * for it, and connect a [MediaController] to that service.
     *
     * Safe to call multiple times: a running service is handed the new player, and
     * any previously built controller is released before a new one is built.
     */
    fun activate(
        context: Context,
        player: ExoPlayer,
        hasNextEpisode: () -> Boolean,
        onNextEpisode: () -> Unit,
    ) {
        val appContext = context.applicationContext
        activePlayer = player
        hasNextEpisodeProvider = hasNextEpisode
        onNextEpisodeAction = onNextEpisode
        _isBackgroundAudioActive.value = true
        // Failures in the service's updater are swallowed so the controller below is still
        // rebuilt. The updater is null until the service's onCreate has run, so the first
        // activation only builds the controller.
        runCatching { servicePlayerUpdater?.invoke(player) }

        synchronized(controllerLock) {
            // The old future is released before it is replaced, so repeated activations never
            // leave an earlier controller connected.
            controllerFuture?.let { previous ->
                runCatching { MediaController.releaseFuture(previous) }
            }
            // If creating the token or the builder throws, controllerFuture becomes null and there
            // is nothing for the next activate or deactivate to release.
            controllerFuture = runCatching {
                val sessionToken = SessionToken(
                    appContext,
                    ComponentName(appContext, SeemaMediaPlaybackService::class.java),
                )
                MediaController.Builder(appContext, sessionToken).buildAsync()
            }.getOrNull()
        }
    }

    /**
     * Update the bridged player instance without triggering a full re-activation
     * (and without re-creating the async [MediaController]). Does nothing unless
     * background audio is active.
     */
    fun updateActivePlayerIfRunning(player: ExoPlayer) {
        // A player swap after deactivate returns early here, so activePlayer cannot be filled
        // again without a full activate.
        if (!_isBackgroundAudioActive.value) return
        activePlayer = player
        runCatching { servicePlayerUpdater?.invoke(player) }
    }

    /**
     * Refresh the next-episode provider callbacks for the currently bridged player.
     * Safe to call while the service is running.
     */
    fun updateNextEpisodeHandler(
        hasNextEpisode: () -> Boolean,
        onNextEpisode: () -> Unit,
    ) {
        hasNextEpisodeProvider = hasNextEpisode
        onNextEpisodeAction = onNextEpisode
    }

    /**
     * Whether a next episode can be started; false when no provider is set or it throws.
     */
    fun canSkipToNext(): Boolean = runCatching {
        // Comparing with true turns a missing provider into false.
        hasNextEpisodeProvider?.invoke() == true
    }.getOrDefault(false)

    fun triggerNextEpisode() {
        runCatching { onNextEpisodeAction?.invoke() }
    }

    /**
     * Counterpart to [activate]: clears the bridged state and stops the background
     * service. Safe to call multiple times.
     */
    fun deactivate(context: Context) {
        val appContext = context.applicationContext
        // The flag is cleared before the references, so updateActivePlayerIfRunning calls made
        // after this point return early.
        _isBackgroundAudioActive.value = false
        onNextEpisodeAction = null
        hasNextEpisodeProvider = null
        activePlayer = null
        // Take the controller future under the lock, then release it outside.
        val futureToRelease: ListenableFuture<MediaController>? = synchronized(controllerLock) {
            val captured = controllerFuture
            controllerFuture = null
            captured
        }
        futureToRelease?.let { runCatching { MediaController.releaseFuture(it) } }
        // Runs after the controller is released. Failures are swallowed so repeated calls are
        // harmless.
        runCatching { appContext.stopService(Intent(appContext, SeemaMediaPlaybackService::class.java)) }
    }

    /**
     * The most recent [MediaController] future; released on the next [activate] or
     * on [deactivate].
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Guards only controllerFuture. The other fields are single volatile writes.
     */
    private val controllerLock = Any()
}
