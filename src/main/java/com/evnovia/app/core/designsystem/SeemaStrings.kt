/*
 * Holds every piece of user-visible text as read-only String members, with one implementation per
 * supported language reached through the companion. A caller gets a set once from forLanguage,
 * which returns the Arabic set only for AR and the English set for every other language, and then
 * reads members from it. Each member is a plain String with no parameters, so numbers, names and
 * other values are joined to these fragments outside this interface. The file-level isolateLtr
 * helper wraps a string between the Unicode left-to-right isolate and pop-directional-isolate
 * marks, so a Latin or numeric run keeps its own order inside right-to-left text, adding two
 * characters to its length.
 */
package com.evnovia.app.core.designsystem

/**
 * Each concrete implementation must supply every member, so adding a property here means adding it
 * to both the Arabic and English sets before the code compiles. No member has a default getter, so
 * one missing entry does not fall back to the other language on its own.
 */
interface SeemaStrings {
    // Brand
    val brandName: String
    val brandTagline: String

    // Language chrome
    val language: SeemaLanguage
    /**
     * Each set reports its own language through language, and every set carries a label for Arabic
     * and a label for English, whichever language the set itself is.
     */
    val arabicLabel: String
    val englishLabel: String

    // Tabs
    val tabHome: String
    /**
     * The five tab titles are separate members rather than a list, so the tab count is fixed by
     * this contract, and a new tab needs a new property here and in every implementation.
     */
    val tabSearch: String
    val tabLibrary: String
    val tabDownloads: String
    val tabProfile: String

    // Common
    val loadingLabel: String
    val retry: String
    val searchPlaceholder: String
    val signOut: String
    val close: String
    val back: String
    val cancel: String
    val refresh: String
    val viewAllAction: String

    // Auth
    val authTitle: String
    val authSubtitle: String
    val signInTab: String
    val signUpTab: String
    val otpTab: String
    val emailLabel: String
    val passwordLabel: String
    val signInButton: String
    val createAccountButton: String
    val sendOtpButton: String
    val verifyOtpButton: String
    val otpCodeLabel: String
    val continueAsGuest: String
    val signInOrSyncCta: String
    val authSupabaseUnconfigured: String
    val authGoogleUnconfigured: String
    val googleSignInButton: String

    // Home
    val heroWelcomeTitle: String
    val heroWelcomeSubtitle: String
    val heroPlayAction: String
    val heroDetailsAction: String
    val heroSignInCta: String
    val guestModeBadge: String
    val guestDeviceLabel: String
    val freePlanBadge: String
    val vipActiveBadge: String
    val syncedToCloud: String
    val syncPendingLabel: String
    val syncNow: String
    val homeSectionsTitle: String
    val homeSectionsEmpty: String
    val continueWatchingTitle: String
    val continueWatchingLocalTitle: String

    // Library
    val libraryTitle: String
    val libraryFilterHistory: String
    /**
     * Count labels hold no placeholder, so the count is supplied and placed by the caller; beside
     * right-to-left text, a digit or Latin run can be wrapped with isolateLtr to keep its order.
     */
    val libraryWatchHistoryCount: String
    val librarySavedCount: String
    val libraryEmptyTitle: String
    val libraryEmptyBody: String
    val libraryEmptyFilteredTitle: String
    val libraryEmptyFilteredBody: String
    val libraryResetFilters: String
    val libraryGuestPromptTitle: String
    val libraryGuestPromptBody: String

    // Downloads
    val downloadsTitle: String
    val downloadsMaxQualityLabel: String
    val downloadsVipLockedTitle: String
    val downloadsVipLockedBody: String
    val downloadsVipUnlockedTitle: String
    val downloadsVipUnlockedBody: String
    val downloadsEmptyTitle: String
    val downloadsEmptyBody: String

    // Downloads / offline
    val downloadPlayOffline: String
    val downloadSubtitlesIncluded: String
    val downloadResolvingStreams: String
    val downloadSelectQualityTitle: String
    val downloadNoStreamsAvailable: String
    val downloadStartedNotice: String
    val downloadFailedLabel: String
    val downloadPause: String
    val downloadResume: String
    val downloadDelete: String
    val downloadsActiveSection: String
    val downloadsCompletedSection: String
    val playerPreparingStream: String
    val playerLoadingStream: String

    // Profile / Theme
    val profileTitle: String
    val activeProfileLabel: String
    val themePresetLabel: String
    val themeInspectorTitle: String
    val themeAccentContrastLabel: String
    val themeRefreshConfig: String
    val themeLastSyncLabel: String
    val themeRevisionLabel: String
    val themeNotSyncedYet: String
    val accountSectionTitle: String
    val languageSectionTitle: String
    val providerDiagnosticsTitle: String
    val runHealthCheckButton: String
    val runningHealthCheck: String
    val dohDnsLabel: String
    val activeSourcesLabel: String
    val noActiveSourcesYet: String

    // Profile settings
    val defaultPlaybackQualityTitle: String
    val defaultPlaybackQualitySubtitle: String
    val updatesSectionTitle: String
    val currentVersionLabel: String
    val appUpToDate: String
    val checkForUpdates: String
    val checkingForUpdates: String
    val updateAvailableTitle: String
    val updateMandatoryBadge: String
    val updateDownloadingLabel: String
    val updateVerifyingLabel: String
    val updateInstallingLabel: String
    val updateInstalledLabel: String
    val updateCheckFailed: String
    val updateLaterButton: String
    val updateNowButton: String
    val updateReleaseNotesTitle: String
    val updatePermissionTitle: String
    val updatePermissionBody: String
    val updateOpenSettingsButton: String
    val vipExpiresLabel: String
    val safeModeLabel: String
    val safeModeActiveBadge: String
    val safeModeNormalBadge: String
    /**
     * Suffix and unit members carry only the word part of a measurement, and this interface has no
     * formatting function, so each caller decides the order of number and word, the same way for
     * both languages unless it checks language.
     */
    val remainingMinutesSuffix: String
    val episodeMinutesUnit: String

    // Player controls, loading, maintenance
    val cs3SyncingPluginsPrefix: String
    val loadingMoreItems: String
    val maintenanceTitle: String
    val maintenanceFallbackMessage: String
    val playerNoPlayableStreams: String
    val playerSubtitlesOff: String
    val playerSpeed: String
    val playerSpeedBoostActive: String
    val playerLockScreen: String
    val playerUnlockPrompt: String
    val playerUnlockAction: String
    val playerAspect: String
    val playerAspectFit: String
    val playerAspectFill: String
    val playerAspectFixedWidth: String
    val playerAspectStretch: String
    val playerRewind10: String
    val playerForward10: String
    val playerPlayNow: String
    val playerBuffering: String
    val playerSkipIntro: String
    val playerNextEpisode: String
    val playerQualityAuto: String
    val playerQualityAudio: String

    val playerSubtitles: String
    val playerLiveBadge: String
    val playerAutoNextPrefix: String
    val playerQuickSkip85: String
    val playerSkipOutro: String
    val playerEpisodes: String
    val playerPreloadedBadge: String
    val playerResumedFrom: String
    val playerServers: String
    val playerSwitchingEpisode: String
    val playerSkipRecap: String
    val playerPlay: String
    val playerPause: String
    val playerVolumeLabel: String
    val searchSearchingLabel: String
    val searchIdlePrompt: String
    val searchFoundationNotice: String

    val sectionLoadError: String
    val pluginHomeLoadingLabel: String
    val pluginHomeEmptyTitle: String
    val pluginHomeLoadErrorTitle: String
    /**
     * The six status labels and the six sort options under sortLabel are independent Strings with
     * no enum tied to them here, so mapping a status or sort value to its label is left to the
     * caller.
     */
    val statusWatching: String
    val statusCompleted: String
    val statusOnHold: String
    val statusDropped: String
    val statusPlanToWatch: String
    val statusFavorites: String
    val sortLabel: String
    val sortTitleAsc: String
    val sortEpisodeAsc: String
    val sortEpisodeDesc: String
    val sortAirDateNewest: String
    val sortAirDateOldest: String
    val sortUnwatchedFirst: String

    val playerActiveBadge: String
    val playerFailedBadge: String
    val playerFailoverSwitching: String
    val playerFailoverExhaustedTitle: String
    val playerFailoverExhaustedBody: String

    // Safe mode
    val safeModeActiveDescription: String
    val safeModeResetButton: String

    // Player / search
    val playerBrightnessLabel: String
    val playerSkipCredits: String
    val searchNoResultsTitle: String
    val searchNoResultsBody: String

    // Player
    val playerBackgroundAudio: String

    // Playback track menu
    val playerVideoQualityTitle: String
    val playerNoAudioTracks: String
    val playerNoOnlineSubtitles: String
    val playerSearchOnlineSubtitles: String
    val playerSearchingSubtitles: String
    val playerAudioTrackTitle: String

    val playerSubTabTracks: String
    val playerSubTabStyle: String
    val playerSubTabSync: String
    val playerSubEmbeddedBadge: String
    val playerSubExternalBadge: String
    val playerSubOnlineBadge: String
    val playerSubBgOpacity: String
    val playerSubEdgeStyle: String
    val playerSubEdgeNone: String
    val playerSubEdgeOutline: String
    val playerSubEdgeShadow: String
    val playerSubEdgeRaised: String

    val playerAudioBoostLabel: String

    /**
     * Background audio has separate on and off texts besides playerBackgroundAudio, so a toggle
     * can show its current state without building words from parts.
     */
    val playerBackgroundAudioOn: String
    val playerBackgroundAudioOff: String

    // Details
    val detailsTabEpisodes: String
    val detailsTabCastInfo: String
    val detailsTabRecommendations: String
    val detailsEpisodesButton: String
    val detailsSynopsisTitle: String
    val detailsExpandOverview: String
    val detailsCollapseOverview: String
    val detailsInfoTitle: String
    val detailsGenresTitle: String
    val detailsCastTitle: String
    val detailsRoleCreator: String
    val detailsRoleDirector: String
    val detailsRuntimeLabel: String
    val detailsStatusLabel: String
    val detailsStatusOngoing: String
    val detailsStatusEnded: String
    val detailsStatusCanceled: String
    val detailsStatusInProduction: String
    val detailsCanonicalIdLabel: String
    val detailsActiveSourcesTitle: String
    val detailsResumePrefix: String
    val detailsWatchProgressTitle: String
    val detailsWatchedCompleted: String
    /**
     * Season progress is split into a watched word and an of word rather than one template, so a
     * line such as 3 of 10 watched is assembled outside this interface, in whatever order the
     * assembling code chooses.
     */
    val detailsSeasonProgressWatched: String
    val detailsSeasonProgressOf: String
    val detailsNextEpisodeTitle: String
    val detailsNextEpisodeToday: String
    val detailsNextEpisodeTomorrow: String
    val detailsNextEpisodeTbaTitle: String
    val detailsNextEpisodeTbaSubtitle: String
    val detailsNoEpisodesYet: String
    val detailsNoRecommendations: String
    val detailsMovieDirectStreamNotice: String
    val detailsPartialLoadError: String

    // Watchlist / progress / next episode
    val watchlistStatusTitle: String
    val removeFromContinueWatching: String
    /**
     * Days and hours each have a single unit word with no plural forms, so countdowns of 1 day and
     * of 5 days read the same word from this set.
     */
    val countdownDaysUnit: String
    val countdownHoursUnit: String
    val nextEpisodeCountdownLabel: String

    // Search / plugins
    val searchTitle: String
    val searchRecentTitle: String
    val searchSuggestionsTitle: String
    val sourcesCountUnit: String
    /**
     * Source counts have only two forms, one for a single source and one for any other count. A
     * caller choosing by a count of exactly 1 would use sourcesCountUnit for 0 and for 2 or more,
     * and languages with more plural categories get no extra forms here.
     */
    val singleSourceUnit: String
    val emptySectionNotice: String
    val openDetailsAction: String

    val searchClearHistory: String

    val searchAllSourcesFailed: String

    /**
     * Specials have their own label instead of the prefix plus a number, so any season a caller
     * treats as specials shows seasonSpecialsLabel rather than a numbered season.
     */
    val seasonLabelPrefix: String
    val seasonSpecialsLabel: String
    val markWatchedLabel: String
    val markUnwatchedLabel: String

    val searchClearQuery: String
    val searchVoiceAction: String
    val searchResultsSummaryWord: String
    val searchViewGrid: String
    val searchViewBySource: String

    // Labels / filters
    val mediaTypeMovie: String
    val mediaTypeSeries: String
    val mediaTypeAnime: String
    val mediaTypeLive: String
    val filterAll: String
    val filterMovies: String
    val filterSeries: String
    val filterAnime: String
    val filterLive: String
    val audioFilterAll: String
    val audioFilterSubbed: String
    val audioFilterDubbed: String

    // Subtitle styling
    val playerSubColor: String
    val playerSubFontSize: String
    val playerSubBottomPadding: String

    // Stream resolver, quick access
    val streamResolverTitle: String
    val streamResolverLoading: String
    val streamResolverEmpty: String
    val streamResolverFoundCount: String
    val streamResolverSubtitlesUnit: String
    val streamResolverSaveResumePoint: String

    val streamResolverProgressSaved: String
    val streamResolverReadyTitle: String
    val streamResolverReadyBody: String

    val quickSearchTitle: String
    val quickSearchSubtitle: String
    val quickSearchSourcesAction: String
    val quickSearchBindingsLabel: String
    val quickSearchConfidenceLabel: String
    val quickLibraryTitle: String
    val quickPreviewTitle: String

    // TV entry UX, QR login
    val detailsWatchTrailer: String
    val tvModeIndicator: String
    val tvBackExitPrompt: String
    val switchToTvQrLogin: String
    val tvQrTitle: String
    val tvQrSubtitle: String
    val tvQrUseEmailFallback: String
    val tvQrRegenerate: String
    val tvQrExpiresIn: String

    // TV QR login copy
    val tvQrStep1: String
    val tvQrStep2: String
    val tvQrStep3: String

    // Player / TV focus parity
    val playerPipAction: String
    val playerSubSyncTitle: String
    val playerSubSyncHint: String
    val playerSubSyncReset: String
    val playerSubSyncUnavailable: String

    // Share, download, bookmark actions
    val shareAction: String
    val shareChooserTitle: String
    val downloadAction: String
    val downloadingAction: String
    val downloadedAction: String
    val bookmarkAction: String
    val bookmarkedAction: String

    /**
     * forLanguage tests for AR with an if rather than a when over all SeemaLanguage values, so a
     * new language value compiles without any change here and resolves to ENGLISH until this check
     * is extended.
     */
    companion object {
        /**
         * No instance is built here: ARABIC and ENGLISH only hold references to the two
         * implementations, so every forLanguage call returns one of these same two references, and
         * results can be compared by identity.
         */
        val ARABIC: SeemaStrings = ArabicSeemaStrings
        /**
         * ENGLISH is returned for every language except AR, so it is the set seen by any language
         * without its own implementation.
         */
        val ENGLISH: SeemaStrings = EnglishSeemaStrings

        // Arabic only for AR; every other language falls back to English.
        fun forLanguage(language: SeemaLanguage): SeemaStrings =
            if (language == SeemaLanguage.AR) ARABIC else ENGLISH
    }
}

/** Keeps mixed Arabic/Latin copy readable inside RTL layouts. */
internal fun isolateLtr(value: String): String =
    "\u2066$value\u2069"
