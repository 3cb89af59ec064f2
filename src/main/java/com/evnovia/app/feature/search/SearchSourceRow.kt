/*
 * Groups result cards under one source key and display name, one row per source.
 */
package com.evnovia.app.feature.search

import com.evnovia.app.core.merge.UnifiedMediaCard

data class SearchSourceRow(
    val sourceKey: String,
    val displayName: String,
    val cards: List<UnifiedMediaCard>,
)
