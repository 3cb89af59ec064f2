/*
 * Holds one serializable page of home rows and whether another page follows; absent fields decode
 * as no rows and no next page.
 */
package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

@Serializable
data class ProviderHomePage(
    val rows: List<ProviderHomeRow> = emptyList(),
    val hasNextPage: Boolean = false,
)
