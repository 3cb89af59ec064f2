package com.evnovia.app.core.ui.focus

/**
 * Returned by TvBackExitController.onBackPressed, exactly one per Back press, for the caller to
 * act on.
 */
enum class TvBackOutcome {
    /** On a non-Home tab: navigate to Home first. Back does NOT exit the app. */
    NavigateToHomeTab,

    /** On Home, but D-pad focus was on content (TV): move focus to the navigation rail. */
    FocusNavigationRail,

    /** On Home with the rail focused: show a confirmation/double-back prompt before exiting. */
    ShowExitPrompt,

    /** The user confirmed (second Back within the window): exit the app. */
    ExitApp,
}
