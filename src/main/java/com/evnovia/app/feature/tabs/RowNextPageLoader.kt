package com.evnovia.app.feature.tabs

import com.evnovia.app.feature.home.PluginNativeRowState

/**
 * Pagination continuation for a native plugin row. Captures the [row] and
 * delegates to [onLoadNextPluginRowPage] with the row's id.
 */
internal class RowNextPageLoader(
    private val onLoadNextPluginRowPage: (String) -> Unit,
    private val row: PluginNativeRowState,
) : () -> Unit {
    override fun invoke() {
        // The row is fixed at construction, so each row needs its own loader.
        onLoadNextPluginRowPage(row.rowId)
    }
}
