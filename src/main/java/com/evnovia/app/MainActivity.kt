/*
 * Hosts the whole Compose app: it hands the view models and the injected controllers to the shell,
 * routes deep links from the launching intent and from later intents, and runs picture-in-picture.
 * Whenever the player state changes, a LaunchedEffect rebuilds the picture-in-picture params and
 * arms auto-enter only for an active, playing, unlocked, foreground-audio player on a non-TV
 * device. When the user leaves the app, onUserLeaveHint may enter picture-in-picture. The window's
 * buttons send broadcasts to a receiver that is registered in onCreate and removed in onDestroy.
 * isTvDeviceCached is set in onCreate before composition, and every picture-in-picture path checks
 * it.
 */
package com.evnovia.app

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.evnovia.app.core.auth.AuthRepository
import com.evnovia.app.core.navigation.MediaDeepLinkParser
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.core.player.service.SeemaPipController
import com.evnovia.app.core.ui.focus.SeemaDeviceContext
import com.evnovia.app.core.ui.focus.detectAndroidTv
import com.evnovia.app.core.ui.focus.resolveFormFactor
import com.evnovia.app.core.ui.shell.SeemaAppShell
import com.evnovia.app.core.updater.AppUpdateViewModel
import com.evnovia.app.feature.auth.AuthViewModel
import com.evnovia.app.feature.details.DetailsViewModel
import com.evnovia.app.feature.home.HomeViewModel
import com.evnovia.app.feature.player.PlayerViewModel
import com.evnovia.app.feature.search.SearchViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * The three action strings are used both for the broadcast intents built in
     * buildPipRemoteAction and for the receiver's IntentFilter, so they must stay identical in
     * both places. Each action has its own request code, so a rebuild with FLAG_UPDATE_CURRENT
     * replaces that action's existing PendingIntent instead of adding a new one.
     */
    companion object {
        const val ACTION_SEEMA_PIP_PLAY_PAUSE = "com.evnovia.app.action.SEEMA_PIP_PLAY_PAUSE"
        const val ACTION_SEEMA_PIP_REWIND = "com.evnovia.app.action.SEEMA_PIP_REWIND"
        const val ACTION_SEEMA_PIP_FORWARD = "com.evnovia.app.action.SEEMA_PIP_FORWARD"

        private const val PIP_REQUEST_REWIND = 7001
        private const val PIP_REQUEST_PLAY_PAUSE = 7002
        private const val PIP_REQUEST_FORWARD = 7003
        /**
         * 10_000 ms is the ten-second step that the "Rewind 10s" and "Forward 10s" titles promise.
         * The receiver applies it as -10000 for rewind and +10000 for forward.
         */
        private const val PIP_SEEK_STEP_MS = 10_000L
    }

    private val appViewModel: SeemaAppViewModel by viewModels()
    private val authViewModel: AuthViewModel by viewModels()
    private val updateViewModel: AppUpdateViewModel by viewModels()
    private val homeViewModel: HomeViewModel by viewModels()
    private val searchViewModel: SearchViewModel by viewModels()
    private val detailsViewModel: DetailsViewModel by viewModels()
    private val playerViewModel: PlayerViewModel by viewModels()
    /**
     * Stays false until onCreate calls detectAndroidTv. After that it is fixed for the life of
     * this activity instance.
     */
    private var isTvDeviceCached: Boolean = false
    /**
     * Keeps the receiver from being registered twice, and keeps onDestroy from unregistering it on
     * pre-O devices, where it is never registered.
     */
    private var pipReceiverRegistered: Boolean = false

    @Inject
    lateinit var pipController: SeemaPipController

    @Inject
    lateinit var authRepository: AuthRepository

    // Handles the remote actions shown in the picture-in-picture window.
    private val pipActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?,
        ) {
            // A null intent or any other action matches no branch and is ignored.
            when (intent?.action) {
                ACTION_SEEMA_PIP_REWIND -> playerViewModel.seekBy(-PIP_SEEK_STEP_MS)
                ACTION_SEEMA_PIP_PLAY_PAUSE -> playerViewModel.togglePlayPause()
                ACTION_SEEMA_PIP_FORWARD -> playerViewModel.seekBy(PIP_SEEK_STEP_MS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, which is the order the splash-screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.parseColor("#08090C")),
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#08090C")),
        )
        // Handles the intent that launched the activity. Intents that arrive while the activity is
        // running go through onNewIntent instead.
        handleIncomingDeepLinks(intent)
        // Computed before setContent because the composition reads the cached value and never
        // detects the device again.
        isTvDeviceCached = detectAndroidTv(this)
        registerPipActionReceiverIfSupported()
        setContent {
            val isTvDevice = isTvDeviceCached
            val configuration = LocalConfiguration.current
            // Recomputed only when the screen width changes, for example on rotation or a window
            // resize. The TV flag does not change after onCreate.
            val formFactor = remember(isTvDevice, configuration.screenWidthDp) {
                resolveFormFactor(
                    isTv = isTvDevice,
                    widthDp = configuration.screenWidthDp,
                )
            }
            val deviceContext = remember(formFactor, isTvDevice) {
                SeemaDeviceContext(
                    formFactor = formFactor,
                    isTv = isTvDevice,
                )
            }

            val bootstrapState by appViewModel.bootstrapState.collectAsState()
            val language by appViewModel.language.collectAsState()
            val playerUiState by playerViewModel.uiState.collectAsState()
            val isPlayerActive by pipController.isPlayerActive.collectAsState()
            // Runs when the content is first composed. It would run again only if isTvDevice
            // changed, and that value is constant after onCreate.
            LaunchedEffect(isTvDevice) {
                appViewModel.initialize(isTv = isTvDevice)
            }
            // A change to any key restarts the effect. For example, on a phone with an active
            // player that is playing, unlocked and without background audio, auto-enter is armed.
            // Pausing restarts the effect, which disarms auto-enter and swaps the play/pause icon.
            LaunchedEffect(
                isTvDevice,
                isPlayerActive,
                playerUiState.isPlaying,
                playerUiState.isBackgroundAudioEnabled,
                playerUiState.isLocked,
            ) {
                val shouldArmAutoEnter =
                    !isTvDevice &&
                        isPlayerActive &&
                        playerUiState.isPlaying &&
                        !playerUiState.isBackgroundAudioEnabled &&
                        !playerUiState.isLocked
                updatePictureInPictureParams(
                    isPlaying = playerUiState.isPlaying,
                    autoEnter = shouldArmAutoEnter,
                )
            }

            SeemaTheme(
                remoteTheme = bootstrapState.config.resolvedTheme,
                language = language,
                deviceContext = deviceContext,
            ) {
                SeemaAppShell(
                    appViewModel = appViewModel,
                    authViewModel = authViewModel,
                    updateViewModel = updateViewModel,
                    homeViewModel = homeViewModel,
                    searchViewModel = searchViewModel,
                    detailsViewModel = detailsViewModel,
                    playerViewModel = playerViewModel,
                    pipController = pipController,
                    onRequestEnterPip = ::tryEnterPictureInPicture,
                    onExitApp = { finish() },
                )
            }
        }
    }

    override fun onDestroy() {
        if (pipReceiverRegistered) {
            // Any exception from unregistering is swallowed, and the flag is cleared either way.
            runCatching { unregisterReceiver(pipActionReceiver) }
            pipReceiverRegistered = false
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of the activity's intent return this newest intent rather than the
        // original launch intent.
        setIntent(intent)
        handleIncomingDeepLinks(intent)
    }

    private fun handleIncomingDeepLinks(incomingIntent: Intent) {
        // The auth repository sees every incoming intent. A media screen is opened only when the
        // parser returns a non-null canonical id.
        authRepository.handleDeepLinkIntent(incomingIntent)
        val mediaCanonicalId = MediaDeepLinkParser.parseMediaCanonicalId(incomingIntent)
        if (mediaCanonicalId != null) {
            appViewModel.openMediaDeepLink(mediaCanonicalId)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the install-permission settings screen.
        updateViewModel.onInstallPermissionReturned()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val alreadyInPipMode = isInPictureInPictureMode
        // Skipped on TV, when already in picture-in-picture, or when the controller declines. This
        // path covers leaving the app on releases that lack setAutoEnterEnabled.
        if (!isTvDeviceCached && !alreadyInPipMode && pipController.shouldAutoEnterPipOnUserLeave()) {
            tryEnterPictureInPicture()
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Mirrors the system's picture-in-picture state into the controller.
        pipController.setInPictureInPictureMode(isInPictureInPictureMode)
    }

    private fun registerPipActionReceiverIfSupported() {
        // Picture-in-picture actions need API 26, so older devices never register the receiver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (pipReceiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(ACTION_SEEMA_PIP_PLAY_PAUSE)
            addAction(ACTION_SEEMA_PIP_REWIND)
            addAction(ACTION_SEEMA_PIP_FORWARD)
        }
        ContextCompat.registerReceiver(
            this,
            pipActionReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        pipReceiverRegistered = true
    }

    fun updatePictureInPictureParams(
        isPlaying: Boolean,
        autoEnter: Boolean,
    ) {
        // updatePictureInPictureParams and tryEnterPictureInPicture use the same three guards: TV,
        // API level and the picture-in-picture system feature.
        if (isTvDeviceCached) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        // If setting the params throws, the failure is ignored and the previously set params stay
        // in effect.
        runCatching {
            setPictureInPictureParams(
                buildPipParams(
                    isPlaying = isPlaying,
                    autoEnter = autoEnter,
                ),
            )
        }
    }

    fun tryEnterPictureInPicture() {
        if (isTvDeviceCached) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        // Marks the transition before the call. If entering returns false or throws,
        // getOrDefault(false) leads to the flag being cleared again.
        pipController.markEnteringPip(true)
        val entered = runCatching {
            // Reads a snapshot of the current state rather than Compose state, because this can
            // run outside composition. Unlike the LaunchedEffect, it does not check
            // isPlayerActive.
            val state = playerViewModel.uiState.value
            val canAutoEnter = state.isPlaying && !state.isBackgroundAudioEnabled && !state.isLocked
            enterPictureInPictureMode(
                buildPipParams(
                    isPlaying = state.isPlaying,
                    autoEnter = canAutoEnter,
                ),
            )
        }.getOrDefault(false)
        if (!entered) {
            pipController.markEnteringPip(false)
        }
    }

    private fun buildPipParams(
        isPlaying: Boolean,
        autoEnter: Boolean,
    ): PictureInPictureParams {
        val rewindAction = buildPipRemoteAction(
            iconResId = android.R.drawable.ic_media_rew,
            title = "Rewind 10s",
            contentDescription = "Rewind 10 seconds",
            action = ACTION_SEEMA_PIP_REWIND,
            requestCode = PIP_REQUEST_REWIND,
        )
        val playPauseAction = buildPipRemoteAction(
            iconResId = if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
            title = if (isPlaying) "Pause" else "Play",
            contentDescription = if (isPlaying) "Pause" else "Play",
            action = ACTION_SEEMA_PIP_PLAY_PAUSE,
            requestCode = PIP_REQUEST_PLAY_PAUSE,
        )
        val forwardAction = buildPipRemoteAction(
            iconResId = android.R.drawable.ic_media_ff,
            title = "Forward 10s",
            contentDescription = "Forward 10 seconds",
            action = ACTION_SEEMA_PIP_FORWARD,
            requestCode = PIP_REQUEST_FORWARD,
        )
        // The aspect ratio is fixed at 16:9, and the three actions are passed in the order rewind,
        // play/pause, forward.
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(listOf(rewindAction, playPauseAction, forwardAction))
        // Auto-enter and seamless resize exist only from API 31. On API 26 to 30, the autoEnter
        // argument is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(autoEnter)
            builder.setSeamlessResizeEnabled(true)
        }
        return builder.build()
    }

    private fun buildPipRemoteAction(
        iconResId: Int,
        title: String,
        contentDescription: String,
        action: String,
        requestCode: Int,
    ): RemoteAction {
        // setPackage limits the broadcast to this app. FLAG_IMMUTABLE satisfies the rule that
        // PendingIntents on API 31 and later must declare their mutability.
        val actionIntent = Intent(action).setPackage(packageName)
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            requestCode,
            actionIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return RemoteAction(
            Icon.createWithResource(this, iconResId),
            title,
            contentDescription,
            pendingIntent,
        )
    }
}
