/*
 * Holds one home section's merged cards, its per-source diagnostics and whether more pages exist.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.merge.UnifiedMediaCard

data class UnifiedHomeSectionResult(
    val sectionSlug: String,
    val cards: List<UnifiedMediaCard>,
    val diagnostics: List<SourceCallDiagnostic>,
    val hasNextPage: Boolean = false,
)
