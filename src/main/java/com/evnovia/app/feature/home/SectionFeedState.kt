/*
 * Models a section feed as one of four states: loading, empty, an error carrying a message, or
 * loaded cards with paging and per-source call diagnostics.
 */
package com.evnovia.app.feature.home

import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.registry.SourceCallDiagnostic

sealed interface SectionFeedState {
    data object Loading : SectionFeedState
    data object Empty : SectionFeedState
    data class Error(val message: String) : SectionFeedState
    /**
     * Paging defaults describe a first page with no further pages, no load in progress and no
     * diagnostics.
     */
    data class Loaded(
        val cards: List<UnifiedMediaCard>,
        val currentPage: Int = 1,
        val hasNextPage: Boolean = false,
        val isLoadingMore: Boolean = false,
        val diagnostics: List<SourceCallDiagnostic> = emptyList(),
    ) : SectionFeedState
}
