package com.evnovia.app.core.player.service

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.math.max
import kotlin.math.min

/**
 * Media service used to keep audio playing in the background.
 *
 * The visible screen owns the [ExoPlayer]; this service does not duplicate the
 * player. It builds a [MediaSession] around the bridged instance so that the
 * system can show media controls for it.
 */
@AndroidEntryPoint(androidx.media3.session.MediaSessionService::class)
class SeemaMediaPlaybackService : Hilt_SeemaMediaPlaybackService() {

    @Inject
    lateinit var bridge: SeemaBackgroundAudioBridge

    private var mediaSession: MediaSession? = null
    private var attachedPlayer: ExoPlayer? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        // The player is read only once, at creation. If deactivate has already cleared it, the
        // service stops itself without building a session.
        val player = bridge.activePlayer
        if (player == null) {
            // No bridged player: nothing to attach a session to.
            stopSelf()
            return
        }
        ensureSessionAttached(player)
        // Allow the bridge to swap the underlying player instance after the
        // service has already been started. The existing session is reused and
        // the update always runs on the main thread.
        bridge.registerServicePlayerUpdater { nextPlayer ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ensureSessionAttached(nextPlayer)
            } else {
                mainHandler.post { ensureSessionAttached(nextPlayer) }
            }
        }
    }

    /**
     * Idempotent: creates the [MediaSession] on the first call, later rebinds the same
     * session to the latest player.
     */
    private fun ensureSessionAttached(player: ExoPlayer): MediaSession {
        val existing = mediaSession
        if (existing != null) {
            // Identity check: if the same player is supplied again, the current wrapper is kept.
            if (attachedPlayer !== player) {
                attachedPlayer = player
                existing.player = buildForwardingPlayer(player)
            }
            return existing
        }
        attachedPlayer = player
        // The session wraps a ForwardingPlayer rather than the ExoPlayer, so commands and seeks
        // follow the overrides below.
        val built = MediaSession.Builder(this, buildForwardingPlayer(player))
            .setId(SESSION_ID)
            .build()
        addSession(built)
        mediaSession = built
        return built
    }

    private fun buildForwardingPlayer(player: ExoPlayer): ForwardingPlayer {
        return object : ForwardingPlayer(player) {
            override fun getAvailableCommands(): Player.Commands {
                val builder = super.getAvailableCommands()
                    .buildUpon()
                    .add(Player.COMMAND_SEEK_BACK)
                    .add(Player.COMMAND_SEEK_FORWARD)
                // Checked on every query, so next-episode availability always follows the bridge's
                // current provider.
                if (bridge.canSkipToNext()) {
                    builder.add(Player.COMMAND_SEEK_TO_NEXT)
                    builder.add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                }
                return builder.build()
            }

            override fun isCommandAvailable(command: Int): Boolean = when (command) {
                Player.COMMAND_SEEK_BACK,
                Player.COMMAND_SEEK_FORWARD,
                -> true
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_NEXT,
                -> bridge.canSkipToNext()
                else -> super.isCommandAvailable(command)
            }

            override fun seekBack() {
                // Clamped at 0. From 4,000 ms, a seek back goes to 0, not -6,000.
                seekTo(max(currentPosition - SEEK_STEP_MS, 0L))
            }

            override fun seekForward() {
                val duration = duration
                seekTo(
                    min(
                        currentPosition + SEEK_STEP_MS,
                        if (duration > 0L) duration else Long.MAX_VALUE,
                    )
                )
            }

            /**
             * Both next commands go to the bridge's episode action, never the player's own
             * playlist.
             */
            override fun seekToNext() {
                if (bridge.canSkipToNext()) {
                    bridge.triggerNextEpisode()
                }
            }

            override fun seekToNextMediaItem() {
                if (bridge.canSkipToNext()) {
                    bridge.triggerNextEpisode()
                }
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        // Return the existing session, or create one if a bridged player is available.
        mediaSession?.let { return it }
        // Returning null refuses the controller when nothing is bridged.
        val player = bridge.activePlayer ?: return null
        return ensureSessionAttached(player)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Stop the service unless playback is ongoing and background audio is still active.
        val player = mediaSession?.player
        // Stops when there is no session, when playback is paused or ended, or when the bridge has
        // been deactivated.
        if (player == null || !player.playWhenReady || player.playbackState == Player.STATE_ENDED
            || bridge.isBackgroundAudioActive.value == false
        ) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Unregistered first, so a later activate never calls into this destroyed service.
        bridge.registerServicePlayerUpdater(null)
        mainHandler.removeCallbacksAndMessages(null)
        mediaSession?.also { session ->
            runCatching { removeSession(session) }
            runCatching { session.release() }
        }
        mediaSession = null
        attachedPlayer = null
        super.onDestroy()
    }

    companion object {
        private const val SESSION_ID = "seema_pro_player_bg_session"
        /**
         * Step size for both seek back and seek forward.
         */
        private const val SEEK_STEP_MS = 10_000L
    }
}
