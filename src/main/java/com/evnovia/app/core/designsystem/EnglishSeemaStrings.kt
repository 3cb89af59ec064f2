/*
 * Provides the English text for the app's interface as a single object that implements
 * SeemaStrings and marks itself as English through the language property. Apart from language,
 * each property holds a fixed string literal with no formatting placeholders. Any number, time,
 * count or name shown next to one of these words therefore has to be joined on by the calling
 * code. The object holds no mutable state and needs no setup, so it can be read at any point.
 * Entries are grouped by screen or feature. The same visible text can appear under several
 * property names, so each screen's wording can change without touching the others.
 */
package com.evnovia.app.core.designsystem

/**
 * As a Kotlin object there is exactly one instance, created on first access. The internal modifier
 * limits direct references to this module, so other code outside it can reach these texts only
 * through the SeemaStrings type.
 */
internal object EnglishSeemaStrings : SeemaStrings {
    /**
     * This tag is how the object identifies itself as English, so it has to stay in step with the
     * literals below. If it named another language while the text stayed English, anything that
     * reads the tag would report the wrong language for this text.
     */
    override val language = SeemaLanguage.EN
    /**
     * Many literals further down spell out "Seema" directly instead of reading brandName, so
     * changing the brand means editing each of those literals as well as this one.
     */
    override val brandName = "Seema"
    override val brandTagline = "Arabic & Global Cinema Without Limits"

    /**
     * Tab labels are kept to single short words. tabSearch and searchTitle hold the same text but
     * are separate properties, so the tab and the screen heading can be reworded on their own.
     */
    override val tabHome = "Home"
    override val tabSearch = "Search"
    override val tabLibrary = "Library"
    override val tabDownloads = "Downloads"
    override val tabProfile = "Profile"

    override val guestModeBadge = "Guest"
    override val vipActiveBadge = "VIP"
    override val freePlanBadge = "Free"
    override val activeSourcesLabel = "Active Sources"
    /**
     * The word here also appears inside homeSectionsEmpty, which tells the user to tap Refresh.
     * Renaming this button text leaves that instruction out of step unless both are edited
     * together.
     */
    override val refresh = "Refresh"
    override val retry = "Retry"
    override val close = "Close"
    override val cancel = "Cancel"
    override val back = "Back"
    override val viewAllAction = "See All"

    override val heroWelcomeTitle = "Welcome to Seema"
    /**
     * The & here is ordinary text in a Kotlin string. None of these literals contains a dollar
     * sign, so no string templates are evaluated anywhere in this object. A literal $ placed
     * before a name in future text would need escaping as \$ to stay plain text.
     */
    override val heroWelcomeSubtitle = "Stream the latest Arabic & global movies and series in high quality."
    override val heroPlayAction = "Watch Now"
    override val heroDetailsAction = "Details"
    override val heroSignInCta = "Sign In"

    override val homeSectionsTitle = "Discover"
    /**
     * This message names the Refresh action by its visible word, which ties it to the value of
     * refresh above.
     */
    override val homeSectionsEmpty = "Preparing catalog. Pull down or tap Refresh."
    override val continueWatchingLocalTitle = "Continue Watching"
    override val tvModeIndicator = "TV"

    override val searchTitle = "Search"
    /**
     * The trailing "..." is three separate ASCII dots, not a single ellipsis character. The other
     * loading and progress texts in this object use the same form.
     */
    override val searchPlaceholder = "Search movies, series, or anime..."
    override val filterAll = "All"
    override val filterMovies = "Movies"
    override val filterSeries = "Series"
    override val filterAnime = "Anime"
    override val filterLive = "Live TV"
    override val searchFoundationNotice = "Instantly search across movies, series, and anime."

    override val libraryTitle = "My Library"
    override val libraryGuestPromptTitle = "Keep your library everywhere"
    override val libraryGuestPromptBody = "Sign in to sync your saved titles and watch progress automatically across devices."
    /**
     * Despite Count in the name, this holds only the label word. Any number shown beside it has to
     * come from the caller. librarySavedCount follows the same pattern.
     */
    override val libraryWatchHistoryCount = "Watch History"
    override val librarySavedCount = "Saved"
    override val libraryEmptyTitle = "Your library is empty"
    override val libraryEmptyBody = "Bookmark your favorite movies and series to organize them here anytime."
    override val libraryEmptyFilteredTitle = "No titles in this filter"
    override val libraryEmptyFilteredBody = "Try another filter or view all saved titles."
    override val libraryResetFilters = "Show All"
    override val libraryFilterHistory = "History"
    override val syncNow = "Sync Now"
    override val syncedToCloud = "Auto-synced"
    /**
     * This is just the label text. The number of pending items, if shown, is joined on by the
     * caller.
     */
    override val syncPendingLabel = "Pending local items"

    override val downloadsTitle = "Downloads"
    override val downloadsVipUnlockedTitle = "Offline Downloads Ready"
    override val downloadsVipUnlockedBody = "Download movies and episodes with subtitles to watch anytime offline."
    override val downloadsVipLockedTitle = "VIP Feature"
    override val downloadsVipLockedBody = "Upgrade to VIP to download movies and episodes offline with zero ads."
    override val downloadsMaxQualityLabel = "Max Quality"
    override val downloadAction = "Download"
    override val downloadedAction = "Downloaded"
    override val downloadingAction = "Downloading"
    override val downloadSelectQualityTitle = "Choose Download Quality"
    override val downloadResolvingStreams = "Preparing download links..."
    override val downloadNoStreamsAvailable = "No download links available for this title right now."
    /**
     * The em dash is a non-ASCII character. Kotlin reads source files as UTF-8 by default, so this
     * file must stay UTF-8 encoded or the character will be corrupted. The same applies to the
     * arrows in the sort labels and to arabicLabel.
     */
    override val downloadStartedNotice = "Download started — track progress in Downloads"
    override val downloadsActiveSection = "Downloading"
    override val downloadsCompletedSection = "Ready Offline"
    override val downloadsEmptyTitle = "No downloads yet"
    /**
     * This text refers to the Download button by the same word held in downloadAction, so the two
     * should change together.
     */
    override val downloadsEmptyBody = "Tap Download on any movie or episode to watch anytime offline."
    override val downloadPause = "Pause"
    override val downloadResume = "Resume"
    override val downloadDelete = "Delete"
    override val downloadPlayOffline = "Play Offline"
    /**
     * The subtitle language is written directly into this text. It names Arabic subtitles whatever
     * language the downloaded subtitles actually are.
     */
    override val downloadSubtitlesIncluded = "Arabic Subs Saved"
    override val downloadFailedLabel = "Download Failed"

    override val profileTitle = "Settings"
    override val accountSectionTitle = "Account"
    override val guestDeviceLabel = "Device ID"
    override val signInOrSyncCta = "Sign In"
    override val signOut = "Sign Out"
    override val activeProfileLabel = "Profile"
    override val vipExpiresLabel = "Valid Until"

    override val languageSectionTitle = "App Language"
    /**
     * This label is written in Arabic script even in the English set. englishLabel stays in
     * English, so a language picker built from these two properties shows each language under its
     * own native name.
     */
    override val arabicLabel = "العربية"
    override val englishLabel = "English"

    override val themeInspectorTitle = "Appearance"
    override val themePresetLabel = "Active Theme"
    override val themeAccentContrastLabel = "Colors & Typography"
    override val themeRevisionLabel = "Theme Version"
    override val themeLastSyncLabel = "Last Updated"
    override val themeNotSyncedYet = "Default"
    override val themeRefreshConfig = "Refresh Settings"
    override val updatesSectionTitle = "App Updates"
    override val currentVersionLabel = "Current Version"
    override val checkForUpdates = "Check for Updates"
    override val checkingForUpdates = "Checking for updates..."
    override val appUpToDate = "Seema is up to date"

    override val authTitle = "Welcome to Seema"
    override val authSubtitle = "Sign in to automatically sync your library and watch progress across devices."
    override val signInTab = "Sign In"
    override val signUpTab = "Sign Up"
    /**
     * Both this tab and otpCodeLabel hard-code a six-digit length in their text. If the
     * verification code length changes, both strings need editing together with
     * sendOtpButton-related wording.
     */
    override val otpTab = "6-Digit Code"
    override val emailLabel = "Email Address"
    override val passwordLabel = "Password"
    override val otpCodeLabel = "6-Digit Verification Code"
    override val sendOtpButton = "Send Code"
    override val verifyOtpButton = "Verify & Sign In"
    override val signInButton = "Sign In"
    override val createAccountButton = "Create Account"
    override val googleSignInButton = "Continue with Google"
    override val continueAsGuest = "Continue without account"
    override val switchToTvQrLogin = "Sign in with TV QR Code"
    override val tvQrTitle = "Sign in on TV"
    override val tvQrSubtitle = "Scan the QR code with your phone camera, or sign in with your email and verification code."
    /**
     * The step numbers "1." to "3." are part of each literal. Reordering or inserting steps means
     * renumbering the text by hand, because nothing here numbers them automatically.
     */
    override val tvQrStep1 = "1. Open your phone camera and scan the QR code."
    override val tvQrStep2 = "2. Confirm the matching code on your phone."
    override val tvQrStep3 = "3. Your account and library will sync automatically."
    /**
     * This holds no time value. The remaining time has to be appended by the caller, for example
     * producing "Code expires in 4:59" if a formatted duration is joined after a space.
     */
    override val tvQrExpiresIn = "Code expires in"
    override val tvQrRegenerate = "Generate New Code"
    override val tvQrUseEmailFallback = "Sign in with Email or Code"
    /**
     * The property name refers to Supabase, but the visible text mentions only a generic account
     * service. The message also tells the user that watching still works without an account.
     */
    override val authSupabaseUnconfigured = "Account service is temporarily unavailable. You can keep watching freely."
    override val authGoogleUnconfigured = "Google Sign-In is currently unavailable. Please sign in with your email."

    override val maintenanceTitle = "Seema Under Maintenance"
    override val maintenanceFallbackMessage = "Seema is under maintenance. We will be back shortly."
    override val tvBackExitPrompt = "Press Back again to exit Seema"
    override val updateAvailableTitle = "New Seema Update Available"
    override val updateMandatoryBadge = "Mandatory Update"
    override val updateReleaseNotesTitle = "What's New"
    override val updateNowButton = "Update Now"
    override val updateLaterButton = "Later"
    override val updateDownloadingLabel = "Downloading update..."
    /**
     * These update labels describe successive stages: downloading, verifying, installing and
     * installed. Whichever code shows them decides the order in which they appear.
     */
    override val updateVerifyingLabel = "Verifying update integrity..."
    override val updateInstallingLabel = "Installing new version..."
    override val updateInstalledLabel = "Update installed successfully"
    override val updatePermissionTitle = "Install Permission Required"
    override val updatePermissionBody = "Allow Seema to install app updates from this source to complete installation safely."
    override val updateOpenSettingsButton = "Open Install Settings"
    override val updateCheckFailed = "Unable to check for updates right now."

    override val providerDiagnosticsTitle = "Connection"
    override val dohDnsLabel = "Secure DNS"
    override val safeModeLabel = "Protection Mode"
    override val safeModeNormalBadge = "Normal"
    override val safeModeActiveBadge = "Active"
    /**
     * The text states that Protection Mode switches on automatically after repeated crashes. What
     * actually triggers that mode is decided elsewhere, so this wording has to be kept accurate by
     * hand.
     */
    override val safeModeActiveDescription = "Protection Mode was enabled automatically after repeated crashes to keep Seema stable."
    override val safeModeResetButton = "Restore Normal Mode"
    override val runHealthCheckButton = "Check Connection"
    override val runningHealthCheck = "Checking connection..."

    override val noActiveSourcesYet = "No content available right now."

    override val mediaTypeMovie = "Movie"
    override val mediaTypeSeries = "Series"
    override val mediaTypeAnime = "Anime"
    override val mediaTypeLive = "Live TV"

    /**
     * Plural and singular forms are kept as two separate properties so a caller can show "1
     * source" for a count of one and "3 sources" for other counts. The choice between them is not
     * made in this object.
     */
    override val sourcesCountUnit = "sources"
    override val singleSourceUnit = "source"
    override val shareAction = "Share"
    override val bookmarkAction = "Save"
    override val bookmarkedAction = "Saved"
    override val openDetailsAction = "Open Details"
    override val quickSearchSourcesAction = "Search Other Sources"

    override val loadingLabel = "Loading..."
    override val emptySectionNotice = "No titles available in this section yet."
    override val sectionLoadError = "Could not load this section right now."
    override val continueWatchingTitle = "Continue Watching"
    override val quickLibraryTitle = "Saved Watchlist"
    /**
     * This has no leading space and no number. Joining 42 directly in front of it gives "42m
     * left", while joining with a space gives "42 m left". The caller decides which.
     */
    override val remainingMinutesSuffix = "m left"
    override val removeFromContinueWatching = "Remove from Continue Watching"
    override val loadingMoreItems = "Loading more..."
    override val quickPreviewTitle = "Quick Preview"
    override val watchlistStatusTitle = "Watchlist Status"
    override val statusWatching = "Watching"
    override val statusPlanToWatch = "Plan to Watch"
    override val statusCompleted = "Completed"
    override val statusOnHold = "On Hold"
    override val statusDropped = "Dropped"
    override val statusFavorites = "Favorites"
    override val shareChooserTitle = "Share via Seema"
    override val searchVoiceAction = "Voice Search"
    override val searchClearQuery = "Clear search"
    override val searchViewGrid = "Unified Grid"
    override val searchViewBySource = "By Source"
    override val searchRecentTitle = "Recent Searches"
    override val searchClearHistory = "Clear All"
    override val searchSuggestionsTitle = "Instant Suggestions"
    override val searchIdlePrompt = "Search movies, series, and anime on Seema."
    override val searchSearchingLabel = "Searching Seema..."
    override val searchNoResultsTitle = "No matching results"
    override val searchNoResultsBody = "Try different keywords or switch the media filter."
    override val searchAllSourcesFailed = "Unable to complete search right now."
    /**
     * Only the word is stored here. A summary such as "12 results" needs the count placed before
     * it by the caller.
     */
    override val searchResultsSummaryWord = "results"
    override val quickSearchTitle = "QuickSearch Across Sources"
    override val quickSearchSubtitle = "Compare matches and mirrors across active sources"
    override val quickSearchConfidenceLabel = "Match"
    override val quickSearchBindingsLabel = "Bindings"
    override val detailsResumePrefix = "Resume"
    override val detailsWatchTrailer = "Watch Trailer"
    override val detailsEpisodesButton = "Episodes"
    override val detailsTabEpisodes = "Episodes"
    override val detailsTabCastInfo = "Cast & Info"
    override val detailsTabRecommendations = "Recommendations"
    override val detailsExpandOverview = "Read more"
    override val detailsCollapseOverview = "Show less"
    override val detailsSynopsisTitle = "Synopsis"
    override val detailsCastTitle = "Cast"
    override val detailsGenresTitle = "Genres"
    override val detailsActiveSourcesTitle = "Bound Sources"
    override val detailsCanonicalIdLabel = "Title ID"
    override val detailsNoRecommendations = "No additional recommendations yet."
    override val detailsNoEpisodesYet = "No episodes available yet."
    override val detailsMovieDirectStreamNotice = "Tap Watch Now to start playback in the highest available quality."
    override val detailsPartialLoadError = "Some details could not be loaded. Tap Retry to refresh."
    override val detailsWatchProgressTitle = "Watch Progress"
    override val detailsWatchedCompleted = "Watched"
    /**
     * detailsSeasonProgressWatched and detailsSeasonProgressOf are fragments meant to be combined
     * with numbers. The word order of the final phrase, such as "3 of 10 Watched", is decided by
     * whatever joins them, not here.
     */
    override val detailsSeasonProgressWatched = "Watched"
    override val detailsSeasonProgressOf = "of"
    override val detailsRoleDirector = "Director"
    override val detailsRoleCreator = "Creator"
    override val detailsInfoTitle = "Details"
    override val detailsStatusLabel = "Status"
    override val detailsRuntimeLabel = "Runtime"
    override val detailsStatusOngoing = "Ongoing"
    override val detailsStatusEnded = "Ended"
    override val detailsStatusInProduction = "In Production"
    override val detailsStatusCanceled = "Canceled"
    override val detailsNextEpisodeTitle = "Next Episode Airing"
    override val detailsNextEpisodeToday = "Airs Today"
    override val detailsNextEpisodeTomorrow = "Airs Tomorrow"
    override val detailsNextEpisodeTbaTitle = "Ongoing Series"
    override val detailsNextEpisodeTbaSubtitle = "Next episode air date will be announced soon"
    /**
     * This stores "Season" without a trailing space or number. A label such as "Season 2" needs
     * the separator and the season number added by the caller.
     */
    override val seasonLabelPrefix = "Season"
    override val seasonSpecialsLabel = "Specials"
    override val audioFilterAll = "All"
    override val audioFilterSubbed = "Subbed"
    override val audioFilterDubbed = "Dubbed"
    override val sortLabel = "Sort"
    /**
     * The N in these sort labels is a literal letter, not a placeholder. Nothing replaces it with
     * the real episode count.
     */
    override val sortEpisodeAsc = "Episode 1 → N"
    override val sortEpisodeDesc = "Episode N → 1"
    override val sortAirDateNewest = "Air Date: Newest"
    override val sortAirDateOldest = "Air Date: Oldest"
    override val sortUnwatchedFirst = "Unwatched First"
    override val sortTitleAsc = "Title A → Z"
    /**
     * The countdown units are single letters with no spacing. If a caller joins 2 days and 5 hours
     * directly after nextEpisodeCountdownLabel, the result reads "Next episode in 2d 5h", and the
     * caller adds the spaces.
     */
    override val nextEpisodeCountdownLabel = "Next episode in"
    override val countdownDaysUnit = "d"
    override val countdownHoursUnit = "h"
    override val markWatchedLabel = "Watched"
    override val markUnwatchedLabel = "Mark Watched"
    /**
     * This unit has the same single-letter form as countdown units, so an episode length of 45
     * joined directly reads "45m".
     */
    override val episodeMinutesUnit = "m"
    override val streamResolverTitle = "Select Stream Server"
    override val streamResolverLoading = "Preparing the best Seema servers..."
    override val streamResolverFoundCount = "servers ready"
    override val streamResolverEmpty = "No active stream links found for this title right now."
    override val streamResolverSubtitlesUnit = "subs"
    override val streamResolverReadyTitle = "Servers Ready"
    override val streamResolverReadyBody = "Pick any server to start watching immediately."
    override val streamResolverSaveResumePoint = "Save Resume Point"
    override val streamResolverProgressSaved = "Saved to Continue Watching"
    override val playerLoadingStream = "Loading stream..."
    override val playerBuffering = "Buffering..."
    override val playerPlay = "Play"
    override val playerPause = "Pause"
    /**
     * The ten-second step is written into the text of both seek labels. They describe the seek
     * step correctly only while it stays ten seconds.
     */
    override val playerRewind10 = "Rewind 10s"
    override val playerForward10 = "Forward 10s"
    override val playerServers = "Servers"
    override val playerQualityAudio = "Quality & Audio"
    override val playerSubtitles = "Subtitles"
    override val playerSpeed = "Speed"
    override val playerAspect = "Aspect"
    override val playerEpisodes = "Episodes"
    override val playerLockScreen = "Lock Screen"
    override val playerUnlockPrompt = "Hold or double-tap to unlock"
    override val playerUnlockAction = "Unlock"
    override val playerPipAction = "PiP"
    override val playerBackgroundAudio = "Background Audio"
    /**
     * The on and off states are written into two complete literals, rather than built by adding a
     * state word to playerBackgroundAudio. Changing the wording means editing all three strings.
     */
    override val playerBackgroundAudioOn = "Background Audio: ON"
    override val playerBackgroundAudioOff = "Background Audio: OFF"
    override val playerSkipIntro = "Skip Intro"
    override val playerSkipRecap = "Skip Recap"
    override val playerSkipOutro = "Skip Outro"
    override val playerSkipCredits = "Skip Credits"
    /**
     * The 85-second amount is part of the text itself. The label is correct only while the skip it
     * labels moves playback by exactly that length.
     */
    override val playerQuickSkip85 = "Skip +85s"
    /**
     * Like the other prefix-style entries, this carries no number or trailing space. The countdown
     * value has to be appended by the caller.
     */
    override val playerAutoNextPrefix = "Next Episode in"
    override val playerPlayNow = "Play Now"
    override val playerNextEpisode = "Next Episode"
    override val playerFailoverSwitching = "Server failed, switching automatically to backup server..."
    override val playerFailoverExhaustedTitle = "All available servers failed"
    override val playerFailoverExhaustedBody = "Check your connection or adjust Secure DNS in Settings."
    override val playerResumedFrom = "Resumed from"
    override val playerSpeedBoostActive = "Speed Boost"
    override val playerBrightnessLabel = "Brightness"
    override val playerVolumeLabel = "Volume"
    override val playerAudioBoostLabel = "Audio Boost"
    override val playerAspectFit = "Fit"
    override val playerAspectFill = "Fill"
    override val playerAspectStretch = "Stretch"
    override val playerAspectFixedWidth = "Fixed Width"
    override val playerActiveBadge = "Active"
    override val playerFailedBadge = "Failed"
    override val playerQualityAuto = "Auto"
    override val playerVideoQualityTitle = "Current Video Quality"
    override val defaultPlaybackQualityTitle = "Default Quality"
    override val defaultPlaybackQualitySubtitle = "Automatically prioritized whenever you play a movie or episode."
    override val playerAudioTrackTitle = "Audio Track"
    override val playerNoAudioTracks = "Default Audio Track"
    override val playerSubTabTracks = "Tracks"
    override val playerSubTabSync = "Sync"
    override val playerSubTabStyle = "Style"
    override val playerSubtitlesOff = "Off"
    override val playerSubEmbeddedBadge = "Embedded"
    /**
     * The brand name is used as the badge for external subtitle tracks, unlike the Embedded and
     * Online badges next to it, which describe the track source.
     */
    override val playerSubExternalBadge = "Seema"
    override val playerSubOnlineBadge = "Online"
    /**
     * These three online-subtitle texts all name Arabic specifically, so the visible wording ties
     * the online search to Arabic subtitles.
     */
    override val playerSearchOnlineSubtitles = "Search Arabic Subtitles Online"
    override val playerSearchingSubtitles = "Searching Arabic subtitles..."
    override val playerNoOnlineSubtitles = "No additional Arabic subtitles found."
    override val playerSubSyncTitle = "Subtitle Timing Offset"
    override val playerSubSyncHint = "Shift subtitle timing forward or backward to match dialogue for external & online tracks."
    override val playerSubSyncReset = "Reset"
    override val playerSubSyncUnavailable = "Select an external or online subtitle track to adjust timing sync."
    override val playerSubFontSize = "Font Size"
    override val playerSubColor = "Text Color"
    override val playerSubEdgeStyle = "Edge Style"
    override val playerSubEdgeOutline = "Outline"
    override val playerSubEdgeShadow = "Shadow"
    override val playerSubEdgeRaised = "Raised"
    override val playerSubEdgeNone = "None"
    override val playerSubBgOpacity = "Background Opacity"
    override val playerSubBottomPadding = "Bottom Position"
    override val playerLiveBadge = "LIVE"
    override val playerPreloadedBadge = "Ready"
    override val playerSwitchingEpisode = "Loading episode..."

    /**
     * The name marks this as a prefix. It has no trailing punctuation or spacing, so whatever
     * follows it, such as a progress figure, is attached by the caller.
     */
    override val cs3SyncingPluginsPrefix = "Preparing Seema catalog"
    override val pluginHomeLoadErrorTitle = "Unable to load catalog"
    override val pluginHomeEmptyTitle = "No items available right now."
    override val pluginHomeLoadingLabel = "Loading catalog..."
    override val playerPreparingStream = "Preparing stream..."
    /**
     * This line ends the English set. Any property added to SeemaStrings without a default value
     * must also be overridden here, or this object will not compile.
     */
    override val playerNoPlayableStreams = "No playable streams found"
}
