/*
 * Immutable snapshot of safe-mode status, crash timestamps, last crash reason and per-source error
 * text.
 */
package com.evnovia.app.core.provider.net

data class SafeModeState(
    val isSafeModeActive: Boolean = false,
    val recentCrashTimestampsMs: List<Long> = emptyList(),
    val lastCrashReason: String? = null,
    val cs3ErrorsBySourceId: Map<String, String> = emptyMap(),
) {
    /**
     * Recomputed on each access, so it stays out of equals and copy.
     */
    val recentCrashCount: Int get() = recentCrashTimestampsMs.size
}
