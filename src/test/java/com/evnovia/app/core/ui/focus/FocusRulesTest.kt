/*
 * Checks TvBackExitController's Back outcomes over time, FocusMemoryRegistry's per-scope keys and
 * indices, the width cut-off between form factors, and the rail-to-content bridge under LTR and
 * RTL.
 */
package com.evnovia.app.core.ui.focus

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** TV back-to-exit, focus memory and the rail bridge mirrored under RTL. */
class FocusRulesTest {

    @Test
    fun tvBackExitsOnlyOnASecondBackWithinTheWindow() {
        // A 2,000 ms window between the prompt and the confirming Back.
        val c = TvBackExitController(exitWindowMs = 2_000L)
        assertEquals(TvBackOutcome.NavigateToHomeTab, c.onBackPressed(isOnHomeTab = false, isTv = true, isRailFocused = true, nowMs = 0))
        // On Home with the rail unfocused, Back first moves focus to the rail.
        assertEquals(TvBackOutcome.FocusNavigationRail, c.onBackPressed(true, true, false, 10))
        assertEquals(TvBackOutcome.ShowExitPrompt, c.onBackPressed(true, true, true, 1_000))
        // Exactly 2,000 ms after the prompt still exits, so the window includes its end.
        assertEquals(TvBackOutcome.ExitApp, c.onBackPressed(true, true, true, 3_000))
        // After an exit the next Back prompts again; too late a second Back prompts anew.
        assertEquals(TvBackOutcome.ShowExitPrompt, c.onBackPressed(true, true, true, 3_100))
        // 5,101 is 2,001 ms after the prompt at 3,100, just outside the window.
        assertEquals(TvBackOutcome.ShowExitPrompt, c.onBackPressed(true, true, true, 5_101))
        // Leaving Home, or a clock that went backwards, cancels the pending prompt.
        assertEquals(TvBackOutcome.NavigateToHomeTab, c.onBackPressed(false, true, true, 5_200))
        assertEquals(TvBackOutcome.ShowExitPrompt, c.onBackPressed(true, true, true, 5_300))
        // 5,000 is earlier than the prompt at 5,300, so it prompts rather than exits.
        assertEquals(TvBackOutcome.ShowExitPrompt, c.onBackPressed(true, true, true, 5_000))
        // Off TV the rail focus does not matter.
        val phone = TvBackExitController()
        assertEquals(TvBackOutcome.ShowExitPrompt, phone.onBackPressed(true, false, false, 0))
        // The default window is longer than 500 ms.
        assertEquals(TvBackOutcome.ExitApp, phone.onBackPressed(true, false, false, 500))
    }

    @Test
    fun focusMemoryAndRailBridge() {
        val memory = FocusMemoryRegistry()
        memory.recordFocus("home", "row_1")
        // A blank key and a negative index are ignored, keeping row_1 and 4.
        memory.recordFocus("home", " ")
        memory.recordIndex("home", 4)
        memory.recordIndex("home", -1)
        memory.recordFocus("", "x")
        assertEquals("row_1", memory.lastFocusedKey("home"))
        assertEquals(4, memory.lastFocusedIndex("home"))
        // A scope with nothing recorded returns the given default.
        assertEquals(2, memory.lastFocusedIndex("search", defaultIndex = 2))
        memory.clearScope("home")
        assertNull(memory.lastFocusedKey("home"))
        // After clearing, the index falls back to the default of 0.
        assertEquals(0, memory.lastFocusedIndex("home"))

        assertEquals(SeemaFormFactor.AndroidTv, resolveFormFactor(isTv = true, widthDp = 1280))
        // 600 dp is the smallest width treated as tablet or landscape.
        assertEquals(SeemaFormFactor.TabletOrLandscape, resolveFormFactor(isTv = false, widthDp = 600))
        assertEquals(SeemaFormFactor.PhonePortrait, resolveFormFactor(isTv = false, widthDp = 599))

        assertEquals(RailBridgeAction.EnterContent, RailNavigationDirection.fromRail(DpadHorizontalKey.Right, isRtl = false))
        // Under RTL the keys mirror: Left leaves the rail for the content, and Right does nothing.
        assertEquals(RailBridgeAction.EnterContent, RailNavigationDirection.fromRail(DpadHorizontalKey.Left, isRtl = true))
        assertEquals(RailBridgeAction.None, RailNavigationDirection.fromRail(DpadHorizontalKey.Right, isRtl = true))
        // From the content's start edge under RTL, Right returns to the rail; under LTR it does
        // not.
        assertEquals(RailBridgeAction.ReturnToRail, RailNavigationDirection.fromContentStartEdge(DpadHorizontalKey.Right, isRtl = true))
        assertEquals(RailBridgeAction.None, RailNavigationDirection.fromContentStartEdge(DpadHorizontalKey.Right, isRtl = false))
    }
}
