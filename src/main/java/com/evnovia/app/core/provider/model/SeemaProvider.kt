/*
 * Declares what a content provider supplies: identity and ranking metadata, plus suspending calls
 * for paged home and search listings, details by URL, and stream lookup.
 */
package com.evnovia.app.core.provider.model

interface SeemaProvider {
    val id: String
    val internalName: String
    val displayName: String
    val language: String
    val adapterType: String
    val supportedTypes: Set<SeemaMediaType>
    val priorityWeight: Double

    suspend fun getHome(page: Int = 1, category: String? = null): ProviderHomePage
    suspend fun search(query: String, page: Int = 1): ProviderSearchPage
    suspend fun getDetails(externalUrl: String): ProviderMediaDetails?
    suspend fun getStreams(episodeRef: ProviderEpisodeRef): ProviderStreamBundle
}
