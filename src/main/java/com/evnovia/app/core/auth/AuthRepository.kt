package com.evnovia.app.core.auth

import android.content.Intent
import com.evnovia.app.core.bootstrap.BootstrapRepository
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.preferences.LanguageStore
import com.evnovia.app.core.preferences.PlaybackQualityStorage
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import com.evnovia.app.feature.search.SearchHistoryStore
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.handleDeeplinks
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.auth.providers.builtin.OTP
import io.github.jan.supabase.auth.status.SessionStatus
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Singleton
class AuthRepository @Inject constructor(
    private val supabaseProvider: SeemaSupabaseProvider,
    private val guestStateStore: GuestStateStore,
    private val searchHistoryStore: SearchHistoryStore,
    private val playbackQualityStorage: PlaybackQualityStorage,
    private val languageStore: LanguageStore,
    private val syncCoordinator: GuestCloudSyncCoordinator,
    private val bootstrapRepository: BootstrapRepository,
) {
    /**
     * SupervisorJob keeps one failed child (a push, a delete, the session collector) from
     * cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _authState = MutableStateFlow<SeemaAuthState>(SeemaAuthState.Loading)
    val authState: StateFlow<SeemaAuthState> = _authState.asStateFlow()
    val syncState: StateFlow<GuestSyncState> = syncCoordinator.syncState

    /** Last Supabase user id the account sync ran for. */
    @Volatile
    private var lastSyncedUserId: String? = null

    /**
     * True only while a cloud snapshot is being written into local stores, so the observers below
     * skip the resulting local changes instead of pushing them straight back.
     */
    @Volatile
    private var isApplyingCloudPull: Boolean = false

    @Volatile
    private var initialized = false
    private var autoPushJob: Job? = null

    fun isSupabaseConfigured(): Boolean = supabaseProvider.isConfigured

    suspend fun getOrCreateGuestDeviceId(): String = guestStateStore.getOrCreateGuestDeviceId()

    fun initialize() {
        if (initialized) return
        initialized = true

        startAutomaticBackgroundSyncObservers()

        scope.launch {
            val deviceId = guestStateStore.getOrCreateGuestDeviceId()
            val client = supabaseProvider.client ?: run {
                _authState.value = SeemaAuthState.Guest(deviceId)
                return@launch
            }

            client.auth.sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Authenticated -> {
                        val user = status.session.user
                        val userId = user?.id
                        // lastSyncedUserId is set only in onCloudReady, so a failed sync runs
                        // again on the next Authenticated emission, while repeated emissions for
                        // an already synced user are ignored.
                        if (!userId.isNullOrBlank() && lastSyncedUserId != userId) {
                            triggerFullAccountSync(userId, user?.email)
                        }
                    }

                    is SessionStatus.NotAuthenticated -> {
                        // Clearing it lets the same user get a full sync again after signing back
                        // in.
                        lastSyncedUserId = null
                        _authState.value = SeemaAuthState.Guest(deviceId)
                    }

                    is SessionStatus.Initializing -> {
                        _authState.value = SeemaAuthState.Loading
                    }

                    else -> Unit
                }
            }
        }
    }

    private fun startAutomaticBackgroundSyncObservers() {
        scope.launch {
            // The signature uses counts and the latest updatedAt rather than whole lists, so a
            // history or library edit that changes neither is not detected.
            combine(
                guestStateStore.stateFlow,
                searchHistoryStore.historyFlow,
                playbackQualityStorage.preferredQualityFlow,
                languageStore.languageFlow,
            ) { guestState, history, quality, language ->
                AutoSyncSignature(
                    historyCount = guestState.history.size,
                    latestHistoryUpdate = guestState.history.maxOfOrNull { it.updatedAt }.orEmpty(),
                    libraryCount = guestState.library.size,
                    latestLibraryUpdate = guestState.library.maxOfOrNull { it.updatedAt }.orEmpty(),
                    searches = history,
                    quality = quality,
                    language = language,
                )
            }
                .distinctUntilChanged()
                .drop(1)
                .collect {
                    if (isApplyingCloudPull) return@collect
                    // Only the last change in a burst pushes: each new change cancels the pending
                    // job and restarts the 1500 ms wait.
                    autoPushJob?.cancel()
                    // Debounce bursts of local changes before pushing them to the cloud
                    autoPushJob = scope.launch {
                        delay(AUTO_SYNC_DEBOUNCE_MS)
                        // Checked again after the delay because a cloud pull may have begun during
                        // the wait.
                        if (isApplyingCloudPull) return@launch
                        // Pushes only when a user is signed in; guest changes stay local.
                        supabaseProvider.client?.auth?.currentUserOrNull() ?: return@launch
                        // Read failures fall back to empty searches, AUTO quality and AR language
                        // rather than aborting the push.
                        val localSearches = runCatching { searchHistoryStore.snapshot() }.getOrDefault(emptyList())
                        val localQuality = runCatching { playbackQualityStorage.preferredQualityFlow.first() }
                            .getOrDefault(PreferredPlaybackQuality.AUTO)
                        val localLang = runCatching { languageStore.languageFlow.first() }
                            .getOrDefault(SeemaLanguage.AR)

                        syncCoordinator.pushLocalStateToCloud(
                            currentSearches = localSearches,
                            currentQuality = toCloudQualityWire(localQuality),
                            currentLang = localLang.code,
                        )
                    }
                }
        }

        scope.launch {
            // Each removed history key is deleted from the cloud on its own; failures are
            // swallowed and not retried.
            guestStateStore.removedHistoryKeys.collect { removedKey ->
                if (isApplyingCloudPull) return@collect
                supabaseProvider.client?.auth?.currentUserOrNull() ?: return@collect
                runCatching {
                    syncCoordinator.deleteHistoryEntryFromCloud(removedKey)
                }
            }
        }
    }

    /**
     * Pulls and pushes the whole account state for userId, then refreshes bootstrap data keyed by
     * email when one is present.
     */
    private suspend fun triggerFullAccountSync(userId: String, email: String?) {
        val localSearches = runCatching { searchHistoryStore.snapshot() }.getOrDefault(emptyList())
        val localQuality = runCatching { playbackQualityStorage.preferredQualityFlow.first() }
            .getOrDefault(PreferredPlaybackQuality.AUTO)
        val localLang = runCatching { languageStore.languageFlow.first() }
            .getOrDefault(SeemaLanguage.AR)

        val result = syncCoordinator.syncFullAccountBidirectional(
            localSearches = localSearches,
            localQuality = toCloudQualityWire(localQuality),
            localLang = localLang.code,
            onApplyCloudSnapshot = { snapshot ->
                isApplyingCloudPull = true
                try {
                    searchHistoryStore.replaceAll(snapshot.searches)
                    // An unrecognised cloud quality rewrites the local value instead of changing
                    // it.
                    playbackQualityStorage.setPreferredQuality(
                        fromCloudQualityWire(snapshot.quality) ?: localQuality
                    )
                    // A missing or unknown language code leaves the local language unchanged.
                    snapshot.language?.let { code ->
                        SeemaLanguage.fromCode(code)?.let { languageStore.setLanguage(it) }
                    }
                } finally {
                    isApplyingCloudPull = false
                }
            },
            onCloudReady = { _ ->
                lastSyncedUserId = userId
                email?.takeIf(String::isNotBlank)?.let { bootstrapRepository.refresh(emailKey = it) }
            },
        )
        // On failure, bootstrap still refreshes, without an email key.
        if (result.isFailure) {
            bootstrapRepository.refresh()
        }
    }

    suspend fun retryCloudSync(): Result<UserProfileDto> {
        // Fails unless the current state is Authenticated.
        val authState = _authState.value as? SeemaAuthState.Authenticated ?: return Result.failure(IllegalStateException("Not authenticated"))
        val local = runCatching { searchHistoryStore.snapshot() }.getOrDefault(emptyList())
        val localQuality = runCatching { playbackQualityStorage.preferredQualityFlow.first() }
            .getOrDefault(PreferredPlaybackQuality.AUTO)
        val localLang = runCatching { languageStore.languageFlow.first() }
            .getOrDefault(SeemaLanguage.AR)
        return syncCoordinator.syncFullAccountBidirectional(
            localSearches = local,
            localQuality = toCloudQualityWire(localQuality),
            localLang = localLang.code,
            onApplyCloudSnapshot = { snapshot ->
                isApplyingCloudPull = true
                try {
                    searchHistoryStore.replaceAll(snapshot.searches)
                    fromCloudQualityWire(snapshot.quality)?.let { playbackQualityStorage.setPreferredQuality(it) }
                    snapshot.language?.let { code ->
                        SeemaLanguage.fromCode(code)?.let { languageStore.setLanguage(it) }
                    }
                } finally {
                    isApplyingCloudPull = false
                }
            },
            onCloudReady = { _ ->
                lastSyncedUserId = authState.user.id
                authState.user.email?.takeIf(String::isNotBlank)?.let { bootstrapRepository.refresh(emailKey = it) }
            },
        )
    }

    suspend fun signInWithEmail(email: String, password: String): Result<Unit> {
        val client = supabaseProvider.client ?: return Result.failure(IllegalStateException("supabase_unconfigured"))
        return runCatching {
            client.auth.signInWith(Email) {
                // The email is trimmed but the password is passed unchanged, since spaces may be
                // part of it.
                this.email = email.trim()
                this.password = password
            }
        }
    }

    suspend fun signUpWithEmail(email: String, password: String): Result<Unit> {
        val client = supabaseProvider.client ?: return Result.failure(IllegalStateException("supabase_unconfigured"))
        return runCatching {
            client.auth.signUpWith(Email) {
                this.email = email.trim()
                this.password = password
            }
            // Discards signUpWith's return value so the Result type is Unit.
            Unit
        }
    }

    suspend fun sendEmailOtp(email: String): Result<Unit> {
        val client = supabaseProvider.client ?: return Result.failure(IllegalStateException("supabase_unconfigured"))
        return runCatching {
            client.auth.signInWith(OTP) {
                this.email = email.trim()
            }
        }
    }

    /**
     * Verifies the code sent by [sendEmailOtp] as an [OtpType.Email.EMAIL] code.
     */
    suspend fun verifyEmailOtp(email: String, token: String): Result<Unit> {
        val client = supabaseProvider.client ?: return Result.failure(IllegalStateException("supabase_unconfigured"))
        return runCatching {
            // Both fields are trimmed, so pasted codes with surrounding spaces still verify.
            client.auth.verifyEmailOtp(type = OtpType.Email.EMAIL, email = email.trim(), token = token.trim())
        }
    }

    suspend fun signInWithGoogleIdToken(idToken: String, rawNonce: String? = null): Result<Unit> {
        val client = supabaseProvider.client ?: return Result.failure(IllegalStateException("supabase_unconfigured"))
        return runCatching {
            client.auth.signInWith(IDToken) {
                this.idToken = idToken
                provider = Google
                // The nonce is set only when non-blank.
                if (!rawNonce.isNullOrBlank()) nonce = rawNonce
            }
        }
    }

    /** Starts the external Google OAuth sign-in flow. */
    suspend fun signInWithGoogleOAuth(): Result<Unit> {
        val client = supabaseProvider.client ?: return Result.failure(IllegalStateException("supabase_unconfigured"))
        return runCatching {
            client.auth.signInWith(Google)
        }
    }

    fun handleDeepLinkIntent(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        if (!uri.scheme.equals("seema", ignoreCase = true)) return false
        if (!uri.host.equals("auth-callback", ignoreCase = true)) return false
        val client = supabaseProvider.client ?: return false
        return runCatching {
            // Any exception while handling the link is reported as false.
            client.handleDeeplinks(intent)
            true
        }.getOrElse { false }
    }

    suspend fun signOut(): Result<Unit> {
        // Read before sign-out so the guest state can be set from it afterwards.
        val guestId = guestStateStore.getOrCreateGuestDeviceId()
        val client = supabaseProvider.client
        return runCatching {
            // Cancels a pending debounced push so it does not run after sign-out.
            autoPushJob?.cancel()
            if (client != null) {
                // Without a client, local state is still reset to guest.
                client.auth.signOut()
            }
            // If the remote sign-out throws, these steps are skipped and the failure is returned.
            lastSyncedUserId = null
            syncCoordinator.resetState()
            _authState.value = SeemaAuthState.Guest(guestId)
            bootstrapRepository.refresh()
            Unit
        }
    }

    private data class AutoSyncSignature(
        val historyCount: Int,
        val latestHistoryUpdate: String,
        val libraryCount: Int,
        val latestLibraryUpdate: String,
        val searches: List<String>,
        val quality: PreferredPlaybackQuality,
        val language: SeemaLanguage,
    )

    companion object {
        /**
         * Time in milliseconds a local change must stay quiet before it is pushed.
         */
        private const val AUTO_SYNC_DEBOUNCE_MS = 1500L

        internal fun toCloudQualityWire(quality: PreferredPlaybackQuality): String = when (quality) {
            PreferredPlaybackQuality.AUTO -> "auto"
            PreferredPlaybackQuality.UHD_4K -> "4k"
            PreferredPlaybackQuality.FHD_1080P -> "1080p"
            PreferredPlaybackQuality.HD_720P -> "720p"
            PreferredPlaybackQuality.SD_480P -> "480p"
        }

        /**
         * Inverse of toCloudQualityWire, trimmed and case-insensitive, also accepting "2160p"; for
         * example " 2160P " gives UHD_4K, and null or any other value gives null.
         */
        internal fun fromCloudQualityWire(raw: String?): PreferredPlaybackQuality? {
            return when (raw?.trim()?.lowercase()) {
                "4k", "2160p" -> PreferredPlaybackQuality.UHD_4K
                "1080p" -> PreferredPlaybackQuality.FHD_1080P
                "720p" -> PreferredPlaybackQuality.HD_720P
                "480p" -> PreferredPlaybackQuality.SD_480P
                "auto" -> PreferredPlaybackQuality.AUTO
                else -> null
            }
        }
    }
}
