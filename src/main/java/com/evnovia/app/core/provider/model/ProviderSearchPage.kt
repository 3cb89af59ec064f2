/*
 * Serializable search result page; absent fields decode as an empty item list and false.
 */
package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

@Serializable
data class ProviderSearchPage(
    val items: List<ProviderSourceItem> = emptyList(),
    val hasNextPage: Boolean = false
)
