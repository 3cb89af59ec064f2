package com.evnovia.app.core.provider.net

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafeModeManagerTest {

    @Test
    fun crashesWithinTheWindowTurnSafeModeOnUntilResetAndTheStateIsStored() = runBlocking<Unit> {
        val storage = DataStoreSafeModeStorage(ApplicationProvider.getApplicationContext())
        var now = 0L
        val manager = SafeModeManager(storage, clockMs = { now })
        assertTrue(manager.isJsSandboxAllowed())

        // Three crashes are needed inside 60 s: the one at 0 s has left the window by 70 s.
        for (at in listOf(0L, 30_000L, 70_000L)) {
            now = at
            assertFalse(manager.recordJsSandboxCrash("crash at $at"))
        }
        now = 80_000L
        assertTrue(manager.recordJsSandboxCrash("x".repeat(300)))
        assertFalse(manager.isJsSandboxAllowed())
        manager.recordCs3PluginCrash("cs3-a", "  ")
        manager.recordCs3PluginCrash("cs3-b", "bad dex")

        // A new manager reads the same state back, and clearing one plugin error is stored too.
        val reread = SafeModeManager(storage, clockMs = { now })
        reread.clearCs3PluginError("cs3-a")
        val state = SafeModeManager(storage).ensureHydrated()
        assertTrue(state.isSafeModeActive)
        assertEquals(listOf(30_000L, 70_000L, 80_000L), state.recentCrashTimestampsMs)
        assertEquals("[cs3:cs3-b] bad dex", state.lastCrashReason)
        assertEquals(mapOf("cs3-b" to "bad dex"), state.cs3ErrorsBySourceId)

        // Still on long after the window, until reset.
        now = 10_000_000L
        assertTrue(reread.recordJsSandboxCrash(null))
        // A sandbox crash keeps the stored plugin errors.
        assertEquals(mapOf("cs3-b" to "bad dex"), SafeModeManager(storage).ensureHydrated().cs3ErrorsBySourceId)
        reread.resetSafeMode()
        assertTrue(reread.isJsSandboxAllowed())
        assertEquals(SafeModeState(), SafeModeManager(storage).ensureHydrated())
    }
}
