package com.evnovia.app.core.navigation

import com.evnovia.app.core.merge.UnifiedMediaCard

/**
 * Seed for a quick search: the initial query, an optional alternative query and the originating card.
 */
data class QuickSearchRequest(
    val initialQuery: String,
    val altQuery: String? = null,
    val originCard: UnifiedMediaCard? = null,
)
