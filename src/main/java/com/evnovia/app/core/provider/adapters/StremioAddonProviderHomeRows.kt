/*
 * Fetches each selected catalog of a Stremio addon concurrently and turns each catalog's metas
 * array into one home row. Each catalog runs in its own async child of coroutineScope, and the
 * semaphore caps how many requests are in flight at once. A failed request, a non-2xx status or a
 * catalog with no usable items yields null, and that null is filtered out. The result keeps the
 * selection order, but only for catalogs that produced items.
 */
package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.core.provider.model.ProviderHomeRow

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Builds one home row per selected catalog, fetching the catalogs in parallel under the semaphore. */
internal suspend fun StremioAddonProvider.loadHomeRows(
    selectedCatalogs: List<StremioAddonProvider.ParsedCatalog>,
    sem: Semaphore,
    safePage: Int,
    skip: Int,
): List<ProviderHomeRow> = coroutineScope {
    selectedCatalogs.map { catalog ->
        async {
            sem.withPermit {
                runCatching {
                    // Uses the skip path only past page 1 and only when the catalog supports skip,
                    // and uses the plain path otherwise; e.g. page 3 with skip 40 on a movie
                    // catalog requests /catalog/movie/<id>/skip=40.json.
                    val path = if (safePage > 1 && catalog.supportsSkip) {
                        "/catalog/${StremioAddonProvider.encodePathSegment(catalog.type)}/${StremioAddonProvider.encodePathSegment(catalog.id)}/skip=$skip.json"
                    } else {
                        "/catalog/${StremioAddonProvider.encodePathSegment(catalog.type)}/${StremioAddonProvider.encodePathSegment(catalog.id)}.json"
                    }
                    val res = httpClient.getText(baseAddonUrl + path, configuredHeaders, rewriter = rewriter)
                    // A non-2xx status ends this catalog with null, so it is left out of the
                    // result without throwing.
                    if (res.statusCode !in 200..299) return@runCatching null
                    val root = seemaJson.parseToJsonElement(res.bodyText).jsonObject
                    val metas = (root["metas"] as? JsonArray)?.toList().orEmpty()
                    // Each item's rank is its position plus one, so the first meta is 1; entries
                    // that are not objects are skipped but still use up a position.
                    val items = metas.mapIndexedNotNull { index, element ->
                        val obj = element as? JsonObject ?: return@mapIndexedNotNull null
                        obj.mapMetaPreviewToItem(catalog.type, index + 1)
                    }
                    // A catalog with no items produces no row rather than an empty row.
                    if (items.isEmpty()) {
                        null
                    } else {
                        // The slug is built from the source's internal name, the catalog type and
                        // the catalog id.
                        ProviderHomeRow(
                            titleAr = catalog.name,
                            titleEn = catalog.name,
                            slug = "${source.internalName}_${catalog.type}_${catalog.id}",
                            items = items
                        )
                    }
                }.getOrNull()
            }
        }
    }.awaitAll().filterNotNull()
}
