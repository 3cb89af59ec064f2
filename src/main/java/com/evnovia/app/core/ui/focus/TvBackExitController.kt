package com.evnovia.app.core.ui.focus

/**
 * The TV Back behavior. Pure and testable: the activity/screen asks what
 * to do on a Back press and acts on the returned [TvBackOutcome].
 *
 * - not on Home tab -> [TvBackOutcome.NavigateToHomeTab]
 * - on Home but focus not on the rail (TV) -> [TvBackOutcome.FocusNavigationRail]
 * - on Home with rail focused: two quick Backs -> [TvBackOutcome.ExitApp], otherwise show a
 *   confirmation prompt.
 */
class TvBackExitController(private val exitWindowMs: Long = 2_000L) {
    /**
     * Long.MIN_VALUE means no prompt is pending; it is checked first so nowMs - lastPromptAtMs
     * can't overflow.
     */
    private var lastPromptAtMs: Long = Long.MIN_VALUE

    fun onBackPressed(
        isOnHomeTab: Boolean,
        isTv: Boolean,
        isRailFocused: Boolean,
        nowMs: Long,
    ): TvBackOutcome = when {
        // Resets so a prompt shown earlier can't turn a later Back into an exit.
        !isOnHomeTab -> {
            reset()
            TvBackOutcome.NavigateToHomeTab
        }
        isTv && !isRailFocused -> {
            reset()
            TvBackOutcome.FocusNavigationRail
        }
        // 0..exitWindowMs is inclusive and rejects a clock that went backwards: prompt at 1000,
        // Back at 3000 exits.
        lastPromptAtMs != Long.MIN_VALUE && nowMs - lastPromptAtMs in 0..exitWindowMs -> {
            reset()
            TvBackOutcome.ExitApp
        }
        else -> {
            lastPromptAtMs = nowMs
            TvBackOutcome.ShowExitPrompt
        }
    }

    fun reset() {
        lastPromptAtMs = Long.MIN_VALUE
    }
}
