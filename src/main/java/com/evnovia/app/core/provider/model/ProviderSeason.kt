/*
 * Serializable season holding a number, optional title, and episodes that default to empty.
 */
package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

@Serializable
data class ProviderSeason(
    val seasonNumber: Int,
    val title: String? = null,
    val episodes: List<ProviderEpisode> = emptyList()
)
