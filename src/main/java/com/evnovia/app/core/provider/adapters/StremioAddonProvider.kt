/*
 * Turns a Stremio add-on's JSON endpoints into the SeemaProvider model. The manifest is fetched
 * once and cached under a mutex. getHome and search spread their work over its catalogs, handing
 * loadHomeRows and searchLists a fresh semaphore of four permits each time. mapMetaPreviewToItem
 * turns each meta preview into an item whose URL points at that title's meta resource. getDetails
 * reads that URL and builds seasons from the videos, each episode pointing at a stream URL.
 * getStreams then fetches that stream URL and keeps only the links and subtitles the URL policy
 * accepts. Every request carries the configured headers and uses the same domain rewriter.
 */
package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.core.provider.model.ProviderEpisode
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderException
import com.evnovia.app.core.provider.model.ProviderHomePage
import com.evnovia.app.core.provider.model.ProviderMediaDetails
import com.evnovia.app.core.provider.model.ProviderSearchPage
import com.evnovia.app.core.provider.model.ProviderSeason
import com.evnovia.app.core.provider.model.ProviderSourceItem
import com.evnovia.app.core.provider.model.ProviderStreamBundle
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderStreamQuality
import com.evnovia.app.core.provider.model.ProviderStreamType
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.net.DomainOverrideRewriter
import com.evnovia.app.core.provider.net.ProviderHttpClient
import java.net.URLEncoder
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * A Stremio add-on (`adapter_type = stremio_addon`): the manifest at `manifest_url` lists the
 * catalogs; home rows and search come from `/catalog/…`, details from `/meta/{type}/{id}.json`
 * and playable links from `/stream/{type}/{id}.json`, all under the manifest's folder.
 */
class StremioAddonProvider(
    internal val source: PublicManagedSourceDto,
    internal val httpClient: ProviderHttpClient,
) : SeemaProvider {
    override val id: String = source.id
    override val internalName: String = source.internalName
    override val displayName: String = source.displayName
    override val adapterType: String = "stremio_addon"
    override val language: String = source.language
    override val priorityWeight: Double = source.priorityWeight
    /**
     * Unknown wire names are dropped; if none remain, including when tvTypes is empty, the source
     * claims both MOVIE and TV.
     */
    override val supportedTypes: Set<SeemaMediaType> =
        source.tvTypes.mapNotNull { SeemaMediaType.fromWireOrNull(it) }.toSet().ifEmpty { setOf(SeemaMediaType.MOVIE, SeemaMediaType.TV) }

    /** The add-on's root: the manifest URL without `/manifest.json`. */
    internal val baseAddonUrl: String = source.manifestUrl?.trim()?.takeIf(String::isNotEmpty)
        ?.substringBefore('?')?.removeSuffix("/manifest.json")?.trimEnd('/')
        ?: throw ProviderException("stremio_addon '${source.internalName}' missing manifest_url")
    /**
     * Only primitive header values are kept; they are sent with the manifest, meta and stream
     * requests and placed under each stream's own headers.
     */
    internal val configuredHeaders: Map<String, String> = extractHeadersMap(source.configJson["headers"])
    /**
     * Built on baseAddonUrl, so paths built from it and URLs given by the add-on are rewritten
     * against the same root.
     */
    internal val rewriter = DomainOverrideRewriter(baseAddonUrl, source.customDomainOverride, httpClient.urlPolicy)

    /**
     * One manifest catalog, reduced to what paging and search need; supportsSkip and
     * supportsSearch come from the names found in extra and extraSupported.
     */
    data class ParsedCatalog(
        val type: String,
        val id: String,
        val name: String,
        val supportsSkip: Boolean,
        val supportsSearch: Boolean,
        /** A required extra (search, genre…) keeps the catalog off the home page. */
        val requiresExtra: Boolean,
    )

    /**
     * The mutex serializes loadCatalogs, so concurrent first calls fetch the manifest only once.
     */
    private val manifestLock = Mutex()
    /**
     * Stays null until a manifest parses, so a failed fetch or parse is tried again on the next
     * call.
     */
    private var catalogs: List<ParsedCatalog>? = null

    /**
     * A status outside 2xx throws before anything is cached, and so does a body that is not a JSON
     * object. Entries that are not objects, or that lack type or id, are skipped.
     */
    private suspend fun loadCatalogs(): List<ParsedCatalog> = manifestLock.withLock {
        catalogs?.let { return@withLock it }
        val res = httpClient.getText("$baseAddonUrl/manifest.json", configuredHeaders, rewriter = rewriter)
        if (res.statusCode !in 200..299) throw ProviderException("stremio_addon manifest HTTP ${res.statusCode} for ${source.internalName}")
        // A manifest without a catalogs array gives an empty list, and that empty list is cached:
        // home and search then return nothing for the rest of this instance's life.
        val parsed = (seemaJson.parseToJsonElement(res.bodyText).jsonObject["catalogs"] as? JsonArray).orEmpty().mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            val type = obj.str("type") ?: return@mapNotNull null
            val catalogId = obj.str("id") ?: return@mapNotNull null
            val extras = (obj["extra"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            // Names come from both the object form extra and the plain string array
            // extraSupported.
            val extraNames = extras.mapNotNull { it.str("name") } +
                (obj["extraSupported"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            // A catalog requires an extra if any extra object has isRequired true or extraRequired
            // names anything. For example, extra [{name: search, isRequired: true}] gives
            // supportsSearch true and requiresExtra true, so the catalog is searched but never
            // shown on home.
            val required = extras.filter { (it["isRequired"] as? JsonPrimitive)?.booleanOrNull == true }.mapNotNull { it.str("name") } +
                (obj["extraRequired"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            // The display name falls back to the catalog id.
            ParsedCatalog(type, catalogId, obj.str("name") ?: catalogId, "skip" in extraNames, "search" in extraNames, required.isNotEmpty())
        }
        catalogs = parsed
        parsed
    }

    override suspend fun getHome(page: Int, category: String?): ProviderHomePage {
        // Pages below 1 become 1. The skip is (page − 1) × 100, so page 3 skips 200.
        val safePage = page.coerceAtLeast(1)
        val homeCatalogs = loadCatalogs().filterNot { it.requiresExtra }
        // A category naming a catalog (id, name, type or row slug) narrows the rows to it.
        val wanted = category?.trim()?.takeIf(String::isNotEmpty)
        // The match ignores case, so a category of movie selects every catalog whose type is
        // movie. A null or blank category, or one that matches nothing, keeps every home catalog.
        val selected = homeCatalogs.filter { c ->
            wanted != null && listOf(c.id, c.name, c.type, "${source.internalName}_${c.type}_${c.id}").any { it.equals(wanted, ignoreCase = true) }
        }.ifEmpty { homeCatalogs }
        val rows = loadHomeRows(selected, Semaphore(MAX_PARALLEL_CATALOGS), safePage, (safePage - 1) * PAGE_SIZE)
        // Stremio's page is 100 items: a full page from a catalog that can skip means more follow.
        val hasNext = rows.any { row -> row.items.size >= PAGE_SIZE && selected.any { it.supportsSkip && row.slug.endsWith("_${it.type}_${it.id}") } }
        return ProviderHomePage(rows, hasNextPage = hasNext)
    }

    override suspend fun search(query: String, page: Int): ProviderSearchPage {
        val cleanQuery = query.trim()
        // A blank query returns an empty page without loading the manifest.
        if (cleanQuery.isEmpty()) return ProviderSearchPage(emptyList(), false)
        val safePage = page.coerceAtLeast(1)
        val searchable = loadCatalogs().filter { it.supportsSearch }
        // The query is path-encoded once here, so a b becomes a%20b.
        val lists = searchLists(searchable, Semaphore(MAX_PARALLEL_CATALOGS), safePage, encodePathSegment(cleanQuery), (safePage - 1) * PAGE_SIZE)
        // Lists are flattened in catalog order. Duplicates by externalUrl keep their first
        // occurrence, and ranks are renumbered from 1 across the merged list.
        val items = lists.flatten().distinctBy { it.externalUrl }.mapIndexed { index, item -> item.copy(rank = index + 1) }
        // searchLists must return one list per searchable catalog, in the same order, since
        // lists[i] is read against searchable[i]; a full page of 100 from a skippable catalog
        // means more follow.
        val hasNext = lists.indices.any { i -> searchable[i].supportsSkip && lists[i].size >= PAGE_SIZE }
        return ProviderSearchPage(items, hasNext)
    }

    override suspend fun getDetails(externalUrl: String): ProviderMediaDetails? {
        // The URL is fetched as given, normally the meta URL from mapMetaPreviewToItem. A status
        // outside 2xx throws, but a missing meta object, or a meta without id or name, returns
        // null.
        val res = httpClient.getText(externalUrl, configuredHeaders, rewriter = rewriter)
        if (res.statusCode !in 200..299) throw ProviderException("stremio_addon meta HTTP ${res.statusCode} for ${source.internalName}")
        val meta = seemaJson.parseToJsonElement(res.bodyText).jsonObject["meta"] as? JsonObject ?: return null
        // Without a type the meta counts as a movie; the type picks the stream path for the
        // episodes and for the playable ref.
        val type = meta.str("type") ?: "movie"
        val item = meta.mapMetaPreviewToItem(type, 1) ?: return null
        // Videos without an id, or without both episode and number, are dropped, and season
        // defaults to 1. The title lands in titleAr or titleEn according to the source language. A
        // released value shorter than ten characters gives no airDate. Seasons come out in
        // ascending number with episodes sorted by number, and each season has a null name.
        val seasons = (meta["videos"] as? JsonArray).orEmpty().mapNotNull { el ->
            val video = el as? JsonObject ?: return@mapNotNull null
            val videoId = video.str("id") ?: return@mapNotNull null
            ProviderEpisode(
                seasonNumber = video.int("season") ?: 1,
                episodeNumber = video.int("episode") ?: video.int("number") ?: return@mapNotNull null,
                titleAr = if (language == "ar") video.str("title") ?: video.str("name") else null,
                titleEn = if (language != "ar") video.str("title") ?: video.str("name") else null,
                overview = video.str("overview") ?: video.str("description"),
                thumbnailUrl = video.str("thumbnail"),
                externalUrl = streamUrl(type, videoId),
                externalId = videoId,
                airDate = video.str("released")?.take(10)?.takeIf { it.length == 10 },
            )
        }.groupBy { it.seasonNumber }.toSortedMap().map { (number, episodes) -> ProviderSeason(number, null, episodes.sortedBy { it.episodeNumber }) }
        // Most fields are copied from the mapped item. Runtime keeps only leading digits, so 142
        // min gives 142. A title with no seasons gets a playable ref to its own stream URL, built
        // from the item's id.
        return ProviderMediaDetails(
            externalUrl = externalUrl,
            externalId = item.externalId,
            mediaType = item.mediaType,
            titleAr = item.titleAr,
            titleEn = item.titleEn,
            overviewAr = item.overviewAr,
            overviewEn = item.overviewEn,
            releaseYear = item.releaseYear,
            imdbId = item.imdbId,
            posterUrl = item.posterUrl,
            backdropUrl = item.backdropUrl,
            logoUrl = item.logoUrl,
            rating = item.rating,
            genres = item.genres,
            cast = (meta["cast"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
            seasons = seasons,
            runtimeMinutes = meta.str("runtime")?.takeWhile(Char::isDigit)?.toIntOrNull(),
            playableEpisodeRef = if (seasons.isEmpty()) ProviderEpisodeRef("", item.mediaType, streamUrl(type, item.externalId.orEmpty()), item.externalId) else null,
        )
    }

    override suspend fun getStreams(episodeRef: ProviderEpisodeRef): ProviderStreamBundle {
        // A title's meta URL stands for its own streams.
        val url = episodeRef.externalUrl.trim().let { if (it.startsWith("$baseAddonUrl/meta/")) "$baseAddonUrl/stream/" + it.removePrefix("$baseAddonUrl/meta/") else it }
        val res = httpClient.getText(url, configuredHeaders, rewriter = rewriter)
        if (res.statusCode !in 200..299) throw ProviderException("stremio_addon streams HTTP ${res.statusCode} for ${source.internalName}")
        // Gathers every link's subtitles; they are deduplicated by URL for the bundle.
        val allSubs = mutableListOf<ProviderSubtitleTrack>()
        val links = (seemaJson.parseToJsonElement(res.bodyText).jsonObject["streams"] as? JsonArray).orEmpty().mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            // Only direct URLs play here: torrents (infoHash), YouTube ids and external pages are dropped.
            val raw = obj.str("url") ?: return@mapNotNull null
            // A URL the rewriter or the policy rejects drops the whole stream, subtitles included.
            val normalized = runCatching { httpClient.urlPolicy.validateUrl(rewriter.rewrite(raw), allowHttp = true).toString() }.getOrNull() ?: return@mapNotNull null
            val hints = obj["behaviorHints"] as? JsonObject
            // Per-stream headers come from behaviorHints.proxyHeaders.request. They are merged
            // after the configured ones, so they win on the same name.
            val streamHeaders = extractHeadersMap((hints?.get("proxyHeaders") as? JsonObject)?.get("request"))
            val subs = (obj["subtitles"] as? JsonArray).orEmpty().mapNotNull { s ->
                val sub = s as? JsonObject ?: return@mapNotNull null
                // lang serves as both language and label, with Subtitle as the label when it is
                // absent. The format comes from the extension: a.SRT gives srt, while a.ass or no
                // extension gives vtt.
                val subUrl = runCatching { httpClient.urlPolicy.validateUrl(rewriter.rewrite(sub.str("url").orEmpty()), allowHttp = true).toString() }.getOrNull() ?: return@mapNotNull null
                ProviderSubtitleTrack(subUrl, sub.str("lang").orEmpty(), sub.str("lang") ?: "Subtitle", subUrl.substringAfterLast('.').lowercase().takeIf { it == "srt" || it == "vtt" } ?: "vtt")
            }
            allSubs.addAll(subs)
            // Newlines in the name become spaces. The name feeds the server name and the quality
            // parse, and title or description is kept as qualityLabel.
            val name = obj.str("name")?.replace('\n', ' ') ?: displayName
            val title = obj.str("title") ?: obj.str("description")
            ProviderStreamLink(url = normalized, sourceId = id, sourceKey = internalName, sourceDisplayName = displayName, serverName = name, quality = ProviderStreamQuality.parse(name, title, normalized), streamType = ProviderStreamType.detect(normalized, null), headers = ProviderHttpClient.sanitizeOutboundHeaders(configuredHeaders + streamHeaders), subtitles = subs, sourcePriorityWeight = priorityWeight, qualityLabel = title)
        }
        return ProviderStreamBundle(links, allSubs.distinctBy { it.url })
    }

    /** A catalog or meta entry as an item; its external URL is its meta resource. */
    internal fun JsonObject.mapMetaPreviewToItem(type: String, rank: Int): ProviderSourceItem? {
        // Entries without id or name give no item. The entry's own type, when present, overrides
        // the type passed in.
        val metaId = str("id") ?: return null
        val name = str("name") ?: return null
        val metaType = str("type") ?: type
        // Type and id are path-encoded into the meta URL. releaseYear takes the first four
        // characters of releaseInfo or year, so a range gives its first year. imdbId is set only
        // for ids starting with tt, and rating parses imdbRating as a string.
        return ProviderSourceItem(
            sourceId = id,
            sourceKey = internalName,
            sourcePriorityWeight = priorityWeight,
            externalUrl = "$baseAddonUrl/meta/${encodePathSegment(metaType)}/${encodePathSegment(metaId)}.json",
            externalId = metaId,
            mediaType = SeemaMediaType.fromWire(metaType),
            title = name,
            titleAr = if (language == "ar") name else null,
            titleEn = if (language != "ar") name else null,
            overviewAr = if (language == "ar") str("description") else null,
            overviewEn = if (language != "ar") str("description") else null,
            releaseYear = (str("releaseInfo") ?: str("year"))?.take(4)?.toIntOrNull(),
            imdbId = metaId.takeIf { it.startsWith("tt") },
            posterUrl = str("poster"),
            backdropUrl = str("background"),
            logoUrl = str("logo"),
            rating = str("imdbRating")?.toDoubleOrNull(),
            genres = (this["genres"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
            rank = rank,
        )
    }

    /**
     * Both segments are path-encoded, so an id containing a slash stays one segment.
     */
    private fun streamUrl(type: String, videoId: String) = "$baseAddonUrl/stream/${encodePathSegment(type)}/${encodePathSegment(videoId)}.json"

    companion object {
        /**
         * A catalog answer at least this long is taken as a full page, meaning more may follow.
         */
        private const val PAGE_SIZE = 100
        /**
         * The permit count of the fresh semaphore made for each home or search call.
         */
        private const val MAX_PARALLEL_CATALOGS = 4

        /** A JSON object of header names to primitive values; anything else gives no headers. */
        fun extractHeadersMap(element: JsonElement?): Map<String, String> =
            (element as? JsonObject)?.entries?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }?.toMap().orEmpty()

        /**
         * URLEncoder does form encoding, where a space becomes a plus sign; swapping that for %20
         * suits a path. A literal plus is already encoded as %2B, so the replace leaves it alone.
         */
        fun encodePathSegment(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

        /**
         * Values are trimmed, and blank ones count as absent.
         */
        private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)
        /**
         * Accepts a JSON number or a numeric string, so both 3 and "3" give 3.
         */
        private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.let { it.intOrNull ?: it.contentOrNull?.toIntOrNull() }
    }
}
