/*
 * Sends a search query to each searchable catalog concurrently, with the semaphore capping how
 * many requests run at once. The result holds one item list per catalog, in input order. A catalog
 * whose request fails or returns a non-2xx status contributes an empty list rather than being
 * dropped, so the outer list always has one entry per catalog.
 */
package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.core.provider.model.ProviderSourceItem

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Searches each catalog in parallel and returns one result list per catalog. */
internal suspend fun StremioAddonProvider.searchLists(
    searchableCatalogs: List<StremioAddonProvider.ParsedCatalog>,
    sem: Semaphore,
    safePage: Int,
    encodedQuery: String,
    skip: Int,
): List<List<ProviderSourceItem>> = coroutineScope {
    searchableCatalogs.map { catalog ->
        async {
            sem.withPermit {
                runCatching {
                    // The query must already be encoded; skip is added only past page 1 on
                    // skip-capable catalogs, e.g. search=abc&skip=20 becomes the path segment
                    // search=abc&skip=20.json.
                    val extraPath = if (safePage > 1 && catalog.supportsSkip) {
                        "search=$encodedQuery&skip=$skip"
                    } else {
                        "search=$encodedQuery"
                    }
                    val res = httpClient.getText(
                        "$baseAddonUrl/catalog/${StremioAddonProvider.encodePathSegment(catalog.type)}/${StremioAddonProvider.encodePathSegment(catalog.id)}/$extraPath.json",
                        configuredHeaders,
                        rewriter = rewriter
                    )
                    // A non-2xx status gives this catalog an empty list instead of an exception.
                    if (res.statusCode !in 200..299) return@runCatching emptyList<ProviderSourceItem>()
                    val root = seemaJson.parseToJsonElement(res.bodyText).jsonObject
                    (root["metas"] as? JsonArray)?.toList().orEmpty().mapIndexedNotNull { index, element ->
                        val obj = element as? JsonObject ?: return@mapIndexedNotNull null
                        // Ranks start at 1 from each element's position, and entries that are not
                        // objects are dropped.
                        obj.mapMetaPreviewToItem(catalog.type, index + 1)
                    }
                }.getOrElse { emptyList() }
            }
        }
    }.awaitAll()
}
