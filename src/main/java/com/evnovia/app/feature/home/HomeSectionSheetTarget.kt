/*
 * Closed set of two targets: one carries a whole HomeSectionDto, the other only a row id string.
 */
package com.evnovia.app.feature.home

import com.evnovia.app.core.bootstrap.HomeSectionDto

sealed interface HomeSectionSheetTarget {
    data class SduiSection(val section: HomeSectionDto) : HomeSectionSheetTarget
    data class PluginRow(val rowId: String) : HomeSectionSheetTarget
}
