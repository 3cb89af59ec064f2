/*
 * Models each state of a search as a closed set of cases: Idle carries nothing, Searching carries
 * only the query, and Results, Empty and Error also carry the per-source call diagnostics. Because
 * the interface is sealed, a `when` over it can cover every case without an else branch.
 */
package com.evnovia.app.feature.search

import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.registry.SourceCallDiagnostic

sealed interface SearchResultsState {
    data object Idle : SearchResultsState

    data class Searching(
        val query: String,
    ) : SearchResultsState

    data class Results(
        val query: String,
        val cards: List<UnifiedMediaCard>,
        val sourceRows: List<SearchSourceRow>,
        val diagnostics: List<SourceCallDiagnostic>,
        val elapsedMs: Long,
    ) : SearchResultsState

    data class Empty(
        val query: String,
        val diagnostics: List<SourceCallDiagnostic>,
        val elapsedMs: Long,
    ) : SearchResultsState

    /**
     * Unlike Results and Empty, Error keeps no elapsed time, so code that shows timing must handle
     * this case apart.
     */
    data class Error(
        val query: String,
        val message: String,
        val diagnostics: List<SourceCallDiagnostic>,
    ) : SearchResultsState
}
