/*
 * Immutable snapshot of plugin sync progress, holding counts, loaded source ids and error messages
 * keyed by source id.
 */
package com.evnovia.app.core.cs3

/**
 * All defaults describe an idle state with no plugins, no sources and revision zero.
 */
data class Cs3SyncState(
    val isSyncing: Boolean = false,
    val totalPlugins: Int = 0,
    val completedPlugins: Int = 0,
    val loadedSourceIds: Set<String> = emptySet(),
    val errorsBySourceId: Map<String, String> = emptyMap(),
    val syncRevision: Long = 0L,
)
