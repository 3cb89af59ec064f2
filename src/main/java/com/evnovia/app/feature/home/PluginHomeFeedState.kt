/*
 * Models the plugin home feed as a closed set of states: Idle and Loading carry no data, the three
 * outcome states name their source, and only Loaded carries rows.
 */
package com.evnovia.app.feature.home

sealed interface PluginHomeFeedState {
    data object Idle : PluginHomeFeedState
    data object Loading : PluginHomeFeedState
    data class Loaded(
        val sourceId: String,
        val sourceDisplayName: String,
        val rows: List<PluginNativeRowState>,
    ) : PluginHomeFeedState

    data class Empty(
        val sourceId: String,
        val sourceDisplayName: String,
    ) : PluginHomeFeedState

    data class Error(
        val sourceId: String,
        val sourceDisplayName: String,
        val message: String,
    ) : PluginHomeFeedState
}
