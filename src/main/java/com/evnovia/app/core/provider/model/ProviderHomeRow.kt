/*
 * Describes one serializable home row of provider items, with its titles, slug, paging flag and
 * display options.
 */
package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take their defaults, so id then repeats slug and items is
 * empty.
 */
@Serializable
data class ProviderHomeRow(
    val titleAr: String,
    val titleEn: String,
    val slug: String,
    val items: List<ProviderSourceItem> = emptyList(),
    val id: String = slug,
    val categoryKey: String? = null,
    val hasNextPage: Boolean = false,
    val isHorizontalImages: Boolean = false,
    val localIndex: Int = 0
)
