/*
 * Drives SourceCircuitBreaker from closed to open, half-open and closed again, with a clock the
 * test moves by hand. At each step it checks the health status, the stored error text and the
 * effective priority weight. The last steps check per-source and full reset.
 */
package com.evnovia.app.core.provider.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SourceCircuitBreakerTest {

    /**
     * Starting at 1_000 lets openedAtEpochMs be told apart from an unset zero.
     */
    private var now = 1_000L
    private val breaker = SourceCircuitBreaker(clockMs = { now })

    private fun state(id: String = "a") = breaker.getSnapshot(id).circuitState

    @Test
    fun opensAfterThreeFailuresThenAdmitsOneProbeAfterCooldown() {
        breaker.recordFailure("a", "boom", 100)
        breaker.recordFailure("a", "boom", 100)
        // Two failures keep the circuit closed but mark the source SLOW, and requests still pass.
        assertEquals(ProviderHealthStatus.SLOW, breaker.getSnapshot("a").status)
        assertTrue(breaker.allowRequest("a"))
        // The third failure opens the circuit, stamped with the current clock.
        breaker.recordFailure("a", "x".repeat(400), 100)
        val opened = breaker.healthSnapshots.value.getValue("a")
        assertEquals(CircuitState.OPEN, opened.circuitState)
        assertEquals(ProviderHealthStatus.DOWN, opened.status)
        assertEquals(1_000L, opened.openedAtEpochMs)
        // The 400-character error is stored cut to 300 characters.
        assertEquals(300, opened.lastError!!.length)
        assertFalse(breaker.allowRequest("a"))
        // An open source's weight drops: a base of 1.0 gives 0.1 and a base of 0.2 gives 0.05.
        assertEquals(0.1, breaker.effectivePriorityWeight("a", 1.0), 1e-9)
        assertEquals(0.05, breaker.effectivePriorityWeight("a", 0.2), 1e-9)

        // After the cooldown the snapshot reads half-open; the first caller is the only probe.
        now += SourceCircuitBreaker.DEFAULT_COOLDOWN_MS
        // The state reads half-open from the clock alone, before any request is made.
        assertEquals(CircuitState.HALF_OPEN, state())
        assertTrue(breaker.allowRequest("a"))
        assertFalse(breaker.allowRequest("a"))
        // A failed probe reopens at once; a successful one closes.
        breaker.recordFailure("a", null)
        assertEquals(CircuitState.OPEN, state())
        // A null error is stored as this default text.
        assertEquals("Unknown provider error", breaker.getSnapshot("a").lastError)
        now += SourceCircuitBreaker.DEFAULT_COOLDOWN_MS
        assertTrue(breaker.allowRequest("a"))
        breaker.recordSuccess("a", 3_500)
        val closed = breaker.getSnapshot("a")
        assertEquals(CircuitState.CLOSED, closed.circuitState)
        // A 3_500 ms success closes the circuit but reports SLOW and a weight of 0.7, while the 20
        // ms success below reports OK.
        assertEquals(ProviderHealthStatus.SLOW, closed.status)
        assertEquals(0, closed.failureStreak)
        assertEquals(now, closed.updatedAtEpochMs)
        assertEquals(0.7, breaker.effectivePriorityWeight("a", 1.0), 1e-9)

        breaker.recordSuccess("b", 20)
        assertEquals(ProviderHealthStatus.OK, breaker.getSnapshot("b").status)
        breaker.reset("a")
        // reset removes a's snapshot entirely instead of zeroing it.
        assertEquals(setOf("b"), breaker.healthSnapshots.value.keys)
        breaker.resetAll()
        // After resetAll, getSnapshot returns a default snapshot for any id.
        assertEquals(SourceHealthSnapshot("b"), breaker.getSnapshot("b"))
    }
}
