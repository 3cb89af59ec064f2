package com.evnovia.app.feature.tabs

import com.evnovia.app.feature.home.HomeSectionSheetTarget
import com.evnovia.app.feature.home.PluginNativeRowState

/**
 * Opens the section sheet scoped to the captured [row] via
 * [onOpenSectionSheet] using [HomeSectionSheetTarget.PluginRow].
 */
internal class RowSheetOpener(
    private val onOpenSectionSheet: (HomeSectionSheetTarget) -> Unit,
    private val row: PluginNativeRowState,
) : () -> Unit {
    override fun invoke() {
        // Uses only the captured row's id; the sheet target is built anew on every call.
        onOpenSectionSheet(HomeSectionSheetTarget.PluginRow(row.rowId))
    }
}
