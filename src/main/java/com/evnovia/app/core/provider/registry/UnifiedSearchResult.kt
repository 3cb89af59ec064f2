/*
 * Bundles the merged media cards for one query with per-source call diagnostics.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.merge.UnifiedMediaCard

data class UnifiedSearchResult(
    val query: String,
    val cards: List<UnifiedMediaCard>,
    val diagnostics: List<SourceCallDiagnostic>,
)
