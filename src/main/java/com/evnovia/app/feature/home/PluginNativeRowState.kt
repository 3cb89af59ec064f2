/*
 * Holds one row of media cards together with its paging position and display flags; as an
 * immutable data class, it is updated by copying it with changed fields.
 */
package com.evnovia.app.feature.home

import com.evnovia.app.core.merge.UnifiedMediaCard

data class PluginNativeRowState(
    val rowId: String,
    val categoryKey: String,
    val titleAr: String,
    val titleEn: String,
    val cards: List<UnifiedMediaCard>,
    val currentPage: Int = 1,
    val hasNextPage: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isHorizontalImages: Boolean = false,
    val rowLocalIndex: Int = 0,
    val isLiveRow: Boolean = false,
)
