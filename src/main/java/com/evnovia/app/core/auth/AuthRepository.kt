/*
 * Tracks the Supabase sign-in session and keeps this device's guest data, search history, playback
 * quality and language in step with the signed-in cloud account. initialize maps each session
 * status to a SeemaAuthState. An Authenticated status with a usable user id starts a full two-way
 * sync through the coordinator, and its onAfterSync callback sets the active profile and refreshes
 * bootstrap data. Background observers push debounced local changes, or delete removed history
 * entries, only while authState holds an activeProfileId and no cloud pull is being written. The
 * sign-in methods only return a Result, and authState then follows from the session collector;
 * signOut returns to Guest itself, and until initialize or signOut runs authState stays Loading.
 */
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
     * SupervisorJob keeps one failing child coroutine, such as a push, from cancelling the session
     * collector and the observers that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _authState = MutableStateFlow<SeemaAuthState>(SeemaAuthState.Loading)
    val authState: StateFlow<SeemaAuthState> = _authState.asStateFlow()
    val syncState: StateFlow<GuestSyncState> = syncCoordinator.syncState

    /** Last Supabase user id the account sync ran for. */
    @Volatile
    private var lastSyncedUserId: String? = null

    /**
     * Set only while applyCloudSearchAndPrefs writes pulled data, so the observers skip the store
     * changes caused by that write instead of pushing them back or deleting cloud entries; it is
     * volatile because coroutines on other IO threads read it.
     */
    @Volatile
    private var isApplyingCloudPull: Boolean = false

    /**
     * Makes repeated initialize calls no-ops, so there is never a second session collector or a
     * second set of observers.
     */
    @Volatile
    private var initialized = false
    /**
     * Holds the pending debounced push; each new change signature replaces it, and sign-out or a
     * NotAuthenticated status cancels it so it cannot push to the previous profile.
     */
    private var autoPushJob: Job? = null

    fun isSupabaseConfigured(): Boolean = supabaseProvider.isConfigured

    suspend fun getOrCreateGuestDeviceId(): String = guestStateStore.getOrCreateGuestDeviceId()

    fun initialize() {
        if (initialized) return
        initialized = true

        startAutomaticBackgroundSyncObservers()

        scope.launch {
            val deviceId = guestStateStore.getOrCreateGuestDeviceId()
            // Without a configured client there is no session to follow, so the device stays a
            // guest for its device id.
            val client = supabaseProvider.client ?: run {
                _authState.value = SeemaAuthState.Guest(deviceId)
                return@launch
            }

            // sessionStatus is a StateFlow, so this collect keeps running for the life of the
            // scope; each status is handled fully, including the awaited sync below, before the
            // next one is taken.
            client.auth.sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Authenticated -> {
                        val user = status.session.user
                        // A session without a user gives a blank id, which skips the account sync
                        // below.
                        val userId = user?.id.orEmpty()
                        val email = user?.email
                        // Example: the state holds user "a" with profile p; a new emission for "a"
                        // keeps p, while one for "b" clears the profile to null, so auto-push
                        // pauses until b's sync sets a profile.
                        val prevAuth = _authState.value as? SeemaAuthState.Authenticated
                        _authState.value = SeemaAuthState.Authenticated(
                            userId = userId,
                            email = email,
                            activeProfileId = prevAuth?.activeProfileId.takeIf { prevAuth?.userId == userId },
                            activeProfileName = prevAuth?.activeProfileName.takeIf { prevAuth?.userId == userId },
                        )
                        // lastSyncedUserId is set only in onAfterSync, so a failed sync runs
                        // again on the next Authenticated emission, as does one for a user whose
                        // last sync did not reach Synced, while repeated emissions for an already
                        // synced user are ignored.
                        if (userId.isNotBlank() && (lastSyncedUserId != userId || syncState.value !is GuestSyncState.Synced)) {
                            triggerFullAccountSync(userId, email)
                        }
                    }

                    is SessionStatus.NotAuthenticated -> {
                        lastSyncedUserId = null
                        // Stops a queued push that would otherwise still target the signed-out
                        // user's profile.
                        autoPushJob?.cancel()
                        syncCoordinator.resetState()
                        _authState.value = SeemaAuthState.Guest(deviceId)
                    }

                    is SessionStatus.Initializing -> {
                        _authState.value = SeemaAuthState.Loading
                    }

                    else -> {
                        // Other statuses (a failed refresh) only move out of Loading and never
                        // replace an existing state.
                        if (_authState.value is SeemaAuthState.Loading) {
                            _authState.value = SeemaAuthState.Guest(deviceId)
                        }
                    }
                }
            }
        }
    }

    private fun startAutomaticBackgroundSyncObservers() {
        scope.launch {
            // combine emits only after all four flows have emitted once; watch history and library
            // shrink to a count plus the greatest updatedAt in string order, so an edit that
            // changes neither value gives an equal signature and no push.
            combine(
                guestStateStore.stateFlow,
                searchHistoryStore.historyFlow,
                playbackQualityStorage.preferredQualityFlow,
                languageStore.languageFlow,
            ) { guestState, history, quality, language ->
                AutoSyncSignature(
                    historyCount = guestState.watchHistory.size,
                    latestHistoryUpdate = guestState.watchHistory.maxOfOrNull { it.updatedAt }.orEmpty(),
                    libraryCount = guestState.libraryItems.size,
                    latestLibraryUpdate = guestState.libraryItems.maxOfOrNull { it.updatedAt }.orEmpty(),
                    searches = history,
                    quality = quality,
                    language = language,
                )
            }
                .distinctUntilChanged()
                .drop(1)
                .collect {
                    if (isApplyingCloudPull) return@collect
                    // Pushes only when a user is signed in, to the profile the account sync set;
                    // guest changes stay local.
                    val profileId = (_authState.value as? SeemaAuthState.Authenticated)?.activeProfileId ?: return@collect
                    // Example: three changes 500 ms apart each cancel the previous job, so a
                    // single push runs 1500 ms after the last change.
                    autoPushJob?.cancel()
                    // Debounce bursts of local changes before pushing them to the cloud
                    autoPushJob = scope.launch {
                        delay(AUTO_SYNC_DEBOUNCE_MS)
                        // Checked again because a cloud pull may have started during the delay.
                        if (isApplyingCloudPull) return@launch
                        // Values are read again after the delay, not taken from the signature, so
                        // the push carries the newest state; a failed read falls back to no
                        // searches, AUTO and AR.
                        val localSearches = runCatching { searchHistoryStore.snapshot() }.getOrDefault(emptyList())
                        val localQuality = runCatching { playbackQualityStorage.preferredQualityFlow.first() }
                            .getOrDefault(PreferredPlaybackQuality.AUTO)
                        val localLang = runCatching { languageStore.languageFlow.first() }
                            .getOrDefault(SeemaLanguage.AR)

                        syncCoordinator.pushLiveChanges(
                            profileId = profileId,
                            searchQueries = localSearches,
                            preferredQualityWire = toCloudQualityWire(localQuality),
                            preferredLanguageCode = localLang.code,
                        )
                    }
                }
        }

        scope.launch {
            // Each removed key is handled at once, with no debounce.
            guestStateStore.removedHistoryKeys.collect { removedKey ->
                if (isApplyingCloudPull) return@collect
                val profileId = (_authState.value as? SeemaAuthState.Authenticated)?.activeProfileId ?: return@collect
                // Key format is canonicalId::season::episode, e.g. "tmdb:tv:1::2::5". Any other part
                // count is ignored; a non-numeric season or episode becomes 0.
                val parts = removedKey.split("::")
                if (parts.size != 3) return@collect
                // A failed cloud delete is swallowed and not retried here.
                runCatching {
                    syncCoordinator.deleteCloudHistoryEntry(
                        profileId = profileId,
                        canonicalId = parts[0],
                        seasonNumber = parts[1].toIntOrNull() ?: 0,
                        episodeNumber = parts[2].toIntOrNull() ?: 0,
                    )
                }
            }
        }
    }

    /**
     * Pulls and pushes the whole account state for userId, then sets the account's profile and
     * refreshes bootstrap data.
     */
    private suspend fun triggerFullAccountSync(userId: String, email: String?) {
        // These values are read once before the sync; localQuality is also handed to
        // applyCloudSearchAndPrefs, so the AUTO check there sees this pre-sync value.
        val localSearches = runCatching { searchHistoryStore.snapshot() }.getOrDefault(emptyList())
        val localQuality = runCatching { playbackQualityStorage.preferredQualityFlow.first() }
            .getOrDefault(PreferredPlaybackQuality.AUTO)
        val localLang = runCatching { languageStore.languageFlow.first() }
            .getOrDefault(SeemaLanguage.AR)

        val result = syncCoordinator.syncFullAccountBidirectional(
            localSearchQueries = localSearches,
            preferredQualityWire = toCloudQualityWire(localQuality),
            preferredLanguageCode = localLang.code,
            onApplyCloudSearchAndPrefs = { snapshot -> applyCloudSearchAndPrefs(snapshot, localQuality) },
            onAfterSync = { profile ->
                lastSyncedUserId = userId
                // Combines the signed-in user's id and email with the profile's id and name.
                _authState.value = SeemaAuthState.Authenticated(
                    userId = userId,
                    email = email,
                    activeProfileId = profile.id,
                    activeProfileName = profile.name,
                )
                bootstrapRepository.refresh()
            },
        )
        // On failure, bootstrap still refreshes.
        if (result.isFailure) {
            bootstrapRepository.refresh()
        }
    }

    /**
     * Re-runs the full sync for the current Authenticated user and returns the coordinator's
     * result; unlike triggerFullAccountSync it keeps the stored email through copy and does not
     * refresh bootstrap data on failure. It fails at once when the state is not Authenticated.
     */
    suspend fun retryCloudSync(): Result<UserProfileDto> {
        val authState = _authState.value as? SeemaAuthState.Authenticated ?: return Result.failure(IllegalStateException("Not authenticated"))
        val local = runCatching { searchHistoryStore.snapshot() }.getOrDefault(emptyList())
        val localQuality = runCatching { playbackQualityStorage.preferredQualityFlow.first() }
            .getOrDefault(PreferredPlaybackQuality.AUTO)
        val localLang = runCatching { languageStore.languageFlow.first() }
            .getOrDefault(SeemaLanguage.AR)
        return syncCoordinator.syncFullAccountBidirectional(
            localSearchQueries = local,
            preferredQualityWire = toCloudQualityWire(localQuality),
            preferredLanguageCode = localLang.code,
            onApplyCloudSearchAndPrefs = { snapshot -> applyCloudSearchAndPrefs(snapshot, localQuality) },
            onAfterSync = { profile ->
                lastSyncedUserId = authState.userId
                _authState.value = authState.copy(
                    activeProfileId = profile.id,
                    activeProfileName = profile.name,
                )
                bootstrapRepository.refresh()
            },
        )
    }

    /**
     * Writes a pulled snapshot's searches and quality into the local stores: the searches merge
     * with the local ones, the cloud quality is taken only while the local one is still AUTO, and
     * the language stays as it is on the device (the sync then pushes the local preferences).
     */
    private suspend fun applyCloudSearchAndPrefs(snapshot: CloudAccountSnapshotDto, localQuality: PreferredPlaybackQuality) {
        // The flag goes up before any write and is cleared in finally, so a merge that throws
        // cannot leave the observers muted.
        isApplyingCloudPull = true
        try {
            if (snapshot.searchHistory.isNotEmpty()) {
                searchHistoryStore.mergeFromCloud(snapshot.searchHistory)
            }
            // An unparseable cloud value is ignored. localQuality is read before the sync starts,
            // so later local changes are not seen.
            snapshot.preferences?.preferredQuality?.let { cloudQ ->
                fromCloudQualityWire(cloudQ)?.let { parsed ->
                    // Only overwrite device prefs if local is still AUTO.
                    // Otherwise local wins.
                    if (localQuality == PreferredPlaybackQuality.AUTO &&
                        parsed != PreferredPlaybackQuality.AUTO
                    ) {
                        playbackQualityStorage.setPreferredQuality(parsed)
                    }
                }
            }
        } finally {
            isApplyingCloudPull = false
        }
    }

    /**
     * Success only means the request finished; authState changes later through the sessionStatus
     * collector. Email is trimmed and the password is sent as typed.
     */
    suspend fun signInWithEmail(email: String, password: String): Result<Unit> {
        val client = supabaseProvider.client ?: return Result.failure(IllegalStateException("supabase_unconfigured"))
        return runCatching {
            client.auth.signInWith(Email) {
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
            // signUpWith returns a value, and this Unit makes the block's result match
            // Result<Unit>.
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
            client.auth.verifyEmailOtp(type = OtpType.Email.EMAIL, email = email.trim(), token = token.trim())
        }
    }

    suspend fun signInWithGoogleIdToken(idToken: String, rawNonce: String? = null): Result<Unit> {
        val client = supabaseProvider.client ?: return Result.failure(IllegalStateException("supabase_unconfigured"))
        return runCatching {
            client.auth.signInWith(IDToken) {
                this.idToken = idToken
                provider = Google
                // The nonce is sent only when one was given and is not blank.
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
            client.handleDeeplinks(intent)
            true
        }.getOrElse { false }
    }

    suspend fun signOut(): Result<Unit> {
        // This call sits outside runCatching, so its failure is thrown to the caller rather than
        // returned as a Result.
        val guestId = guestStateStore.getOrCreateGuestDeviceId()
        val client = supabaseProvider.client
        return runCatching {
            autoPushJob?.cancel()
            if (client != null) {
                // If the remote sign-out throws, the local reset below is skipped and the failure
                // is returned, leaving authState unchanged by this call.
                client.auth.signOut()
            }
            lastSyncedUserId = null
            syncCoordinator.resetState()
            _authState.value = SeemaAuthState.Guest(guestId)
            bootstrapRepository.refresh()
            Unit
        }
    }

    /**
     * Compared by value through distinctUntilChanged, so only a change in one of these fields
     * leads to an automatic push.
     */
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
        private const val AUTO_SYNC_DEBOUNCE_MS = 1500L

        /**
         * The when covers every enum constant without else, so a new constant will not compile
         * until it gets a wire value here.
         */
        internal fun toCloudQualityWire(quality: PreferredPlaybackQuality): String = when (quality) {
            PreferredPlaybackQuality.AUTO -> "auto"
            PreferredPlaybackQuality.UHD_4K -> "4k"
            PreferredPlaybackQuality.FHD_1080P -> "1080p"
            PreferredPlaybackQuality.HD_720P -> "720p"
            PreferredPlaybackQuality.SD_480P -> "480p"
        }

        /**
         * Input is trimmed and lowercased and "2160p" is accepted as 4K, e.g. " 1080P " gives
         * FHD_1080P; null or any unknown value gives null, which callers treat as no cloud
         * preference.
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
