/*
 * Adapts a configurable JSON-over-HTTP catalog, or an M3U playlist, to the SeemaProvider contract:
 * home rows, search, details and stream links. Each request builds its URL from templates in the
 * source's config object, substitutes encoded parameters, resolves relative paths against baseUrl,
 * and fetches through ProviderHttpClient with the shared domain rewriter and the configured
 * headers. JSON responses are read with dotted path lookups. A path supplied in config is tried
 * first, then fixed fallback keys. In M3U mode, getHome parses the playlist into live channel rows
 * and records each channel's request headers in a locked map keyed by validated URL, which
 * getStreams later reads; search and details reuse getHome when no dedicated endpoint is
 * configured.
 */
package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.core.merge.SeemaTitleNormalizer
import com.evnovia.app.core.provider.model.ProviderCastMember
import com.evnovia.app.core.provider.model.ProviderEpisode
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderException
import com.evnovia.app.core.provider.model.ProviderHomePage
import com.evnovia.app.core.provider.model.ProviderHomeRow
import com.evnovia.app.core.provider.model.ProviderMediaDetails
import com.evnovia.app.core.provider.model.ProviderNextEpisode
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * One instance wraps one managed source. The identity fields mirror the DTO, and behaviour driven
 * by config is fixed at construction, because cfg, baseUrl, supportedTypes, the rewriter and the
 * configured headers are each computed once.
 */
class RestJsonProvider(
    private val source: PublicManagedSourceDto,
    private val httpClient: ProviderHttpClient,
) : SeemaProvider {
    override val id: String = source.id
    override val internalName: String = source.internalName
    override val displayName: String = source.displayName
    /**
     * A fixed adapter tag, unlike the neighbouring identity fields, which are copied from the
     * source DTO.
     */
    override val adapterType: String = "rest_json"
    override val language: String = source.language
    override val priorityWeight: Double = source.priorityWeight

    /**
     * Per-provider config object carrying endpoint templates and field-extraction
     * path overrides.
     */
    private val cfg: JsonObject = source.configJson
    /**
     * An explicit base_url in config wins over the manifest URL. An empty result makes
     * resolveRelativeIfNeeded return paths unchanged and gives the rewriter null. This must stay
     * declared after cfg and before supportedTypes, since property initializers run in declaration
     * order and isM3uModeConfigured reads both.
     */
    private val baseUrl: String = (cfg.str("base_url") ?: source.manifestUrl?.trim().orEmpty())

    /**
     * Wire names that fromWireOrNull cannot parse are dropped. The default applies only when
     * nothing remains: LIVE for an M3U setup, otherwise MOVIE then TV. resolveMediaType falls back
     * to the first element of this set, so the insertion order matters.
     */
    override val supportedTypes: Set<SeemaMediaType> =
        source.tvTypes.mapNotNull { SeemaMediaType.fromWireOrNull(it) }.toSet().ifEmpty {
            if (isM3uModeConfigured()) setOf(SeemaMediaType.LIVE)
            else setOf(SeemaMediaType.MOVIE, SeemaMediaType.TV)
        }

    /**
     * Built once and passed to every fetch and to every stream and subtitle URL validation, so a
     * custom domain override applies to all of them; a blank baseUrl is passed as null.
     */
    private val rewriter = DomainOverrideRewriter(baseUrl.takeIf(String::isNotBlank), source.customDomainOverride, httpClient.urlPolicy)
    /**
     * Static headers from config. In getStreams they are merged under per-stream or per-channel
     * headers, because in a Kotlin map plus the right-hand map wins when keys clash.
     */
    private val configuredHeaders = StremioAddonProvider.extractHeadersMap(cfg["headers"])

    /**
     * Detects M3U mode either from an explicit catalog_mode value or from the extension of the
     * home URL, with any query string ignored. For example, a base_url ending in list.m3u8?token=x
     * is cut to list.m3u8 and gives true. It is re-evaluated on every call but reads only
     * immutable config.
     */
    private fun isM3uModeConfigured(): Boolean {
        val mode = cfg.str("catalog_mode")?.lowercase()
        if (mode == "m3u_live" || mode == "m3u" || mode == "iptv") return true
        val homeEp = cfg.str("home_endpoint") ?: cfg.str("playlist_url") ?: baseUrl
        val clean = homeEp.substringBefore('?').lowercase()
        return clean.endsWith(".m3u") || clean.endsWith(".m3u8")
    }

    override suspend fun getHome(page: Int, category: String?): ProviderHomePage {
        // playlist_url is accepted as an alias of home_endpoint. When neither is set and baseUrl
        // is blank, the call fails before any network request.
        val endpoint = cfg.str("home_endpoint") ?: cfg.str("playlist_url") ?: baseUrl.ifBlank { throw ProviderException("rest_json '${source.internalName}' missing home_endpoint/base_url") }
        // The page is clamped to at least 1 and the category is URL-encoded. A template
        // /home?p={page}&c={category} with page 0 and a null category becomes /home?p=1&c= before
        // it is resolved against baseUrl.
        val resolved = resolveEndpoint(endpoint, mapOf("page" to page.coerceAtLeast(1).toString(), "category" to encodeParam(category.orEmpty())))
        // Plain http is allowed only for M3U sources; JSON fetches keep the client's default URL
        // policy.
        val response = httpClient.getText(resolved, headers = configuredHeaders, rewriter = rewriter, allowHttp = isM3uModeConfigured())
        if (response.statusCode !in 200..299) throw ProviderException("rest_json home HTTP ${response.statusCode} for ${source.internalName}")

        // Strips a leading byte order mark and whitespace, so the playlist marker checks and the
        // JSON parser see the first real character.
        val body = response.bodyText.trimStart(*charArrayOf('\uFEFF', ' ', '\t', '\r', '\n'))
        // A body that starts with an M3U marker is parsed as a playlist even when M3U mode is not
        // configured. A JSON source whose endpoint returns a playlist therefore still yields rows.
        if (!isM3uModeConfigured() && !body.startsWith("#EXTM3U", ignoreCase = true) && !body.startsWith("#EXTINF", ignoreCase = true)) {
            val root = seemaJson.parseToJsonElement(body)
            val rowsPath = cfg.str("rows_path")
            // When rows_path is set, the payload is treated as rows that are already grouped, each
            // with its own items array. Without it, all items go into a single row.
            if (rowsPath != null) {
                val rows = (extractByPath(root, rowsPath) as? JsonArray).orEmpty().mapIndexedNotNull { index, rowEl ->
                    val rowObj = rowEl as? JsonObject ?: return@mapIndexedNotNull null
                    // The Arabic title falls back to the generic title or name, then to
                    // displayName; the English title falls back to the Arabic one.
                    val titleAr = rowObj.extractString(cfg.str("row_title_ar_path") ?: "title_ar", "title", "name") ?: displayName
                    val titleEn = rowObj.extractString(cfg.str("row_title_en_path") ?: "title_en", "title", "name") ?: titleAr
                    // A row without a slug gets one built from the source name and its 0-based
                    // position, for example <internalName>_row_2 for the third element.
                    val slug = rowObj.extractString(cfg.str("row_slug_path") ?: "slug", "") ?: "${source.internalName}_row_$index"
                    val items = mapItemArray(extractByPath(rowObj, cfg.str("row_items_path") ?: cfg.str("items_path") ?: "items") as? JsonArray)
                    // A row whose items all fail mapping is dropped rather than shown empty.
                    if (items.isEmpty()) null else ProviderHomeRow(titleAr, titleEn, slug, items)
                }
                // In the rows layout, a payload that does not state has_next_page is taken to have
                // no next page.
                val hasNext = root.extractBoolean(cfg.str("has_next_page_path") ?: "has_next_page") ?: false
                return ProviderHomePage(rows = rows, hasNextPage = hasNext)
            }
            val items = mapItemArray(extractArray(root, cfg.str("items_path"), "items", "results", "data"))
            // Without an explicit flag, the item count decides: 20 or more mapped items means
            // another page is assumed to exist, while 19 means it is not.
            val hasNext = root.extractBoolean(cfg.str("has_next_page_path") ?: "has_next_page") ?: (items.size >= 20)
            // An empty item list gives a page with no rows, not one empty row.
            val rows = items.takeIf { it.isNotEmpty() }?.let {
                listOf(ProviderHomeRow(cfg.str("default_row_title_ar") ?: displayName, cfg.str("default_row_title_en") ?: displayName, "${source.internalName}_home", it))
            }.orEmpty()
            return ProviderHomePage(rows = rows, hasNextPage = hasNext)
        } else {
            return parseM3uHomePage(body, category)
        }
    }

    override suspend fun search(query: String, page: Int): ProviderSearchPage {
        val cleanQuery = query.trim()
        // A blank or whitespace-only query returns an empty page without a network call.
        if (cleanQuery.isEmpty()) return ProviderSearchPage(emptyList(), false)

        // An M3U source without a search endpoint is searched locally. The first playlist page is
        // fetched through getHome, titles are matched by normalized Arabic text or by a
        // case-insensitive substring, and ranks are renumbered from 1 in match order. There is
        // never a next page.
        if (isM3uModeConfigured() && cfg.str("search_endpoint") == null) {
            val homePage = getHome(1, null)
            val queryNorm = SeemaTitleNormalizer.normalizeArabicText(cleanQuery)
            val filtered = homePage.rows
                .flatMap { row -> row.items }
                .filter { item ->
                    val titleNorm = SeemaTitleNormalizer.normalizeArabicText(item.title)
                    titleNorm.contains(queryNorm) || item.title.contains(cleanQuery, ignoreCase = true)
                }
                .mapIndexed { index, item -> item.copy(rank = index + 1) }
            return ProviderSearchPage(filtered, false)
        }

        // Sources not in M3U mode must configure search_endpoint; without it, search fails here.
        val endpoint = cfg.str("search_endpoint") ?: throw ProviderException("rest_json '${source.internalName}' missing search_endpoint")
        val resolved = resolveEndpoint(endpoint, mapOf("query" to encodeParam(cleanQuery), "page" to page.coerceAtLeast(1).toString()))
        val response = httpClient.getText(resolved, headers = configuredHeaders, rewriter = rewriter)
        if (response.statusCode !in 200..299) throw ProviderException("rest_json search HTTP ${response.statusCode} for ${source.internalName}")
        val root = seemaJson.parseToJsonElement(response.bodyText)
        // search_items_path overrides items_path for search only. After it come the fixed keys,
        // then a bare top-level array.
        val items = mapItemArray(extractArray(root, cfg.str("search_items_path") ?: cfg.str("items_path"), "items", "results", "data"))
        val hasNext = root.extractBoolean(cfg.str("has_next_page_path") ?: "has_next_page") ?: (items.size >= 20)
        return ProviderSearchPage(items, hasNext)
    }

    override suspend fun getDetails(externalUrl: String): ProviderMediaDetails {
        // M3U details are built from the channel list instead of a details request. The playlist
        // is fetched again, and the channel whose externalUrl matches exactly is used. An unknown
        // URL still returns a LIVE result titled with displayName and using the URL as its id.
        if (isM3uModeConfigured() && cfg.str("details_endpoint") == null) {
            val homePage = getHome(1, null)
            val allItems = homePage.rows.flatMap { it.items }
            val sourceChannel = allItems.firstOrNull { it.externalUrl == externalUrl }
            return ProviderMediaDetails(
                externalUrl = externalUrl,
                externalId = sourceChannel?.externalId ?: externalUrl,
                mediaType = SeemaMediaType.LIVE,
                titleAr = sourceChannel?.titleAr ?: sourceChannel?.title ?: displayName,
                titleEn = sourceChannel?.titleEn ?: sourceChannel?.title ?: displayName,
                posterUrl = sourceChannel?.posterUrl,
                genres = sourceChannel?.genres ?: emptyList(),
            )
        }
        val detailsEndpoint = cfg.str("details_endpoint")
        val requestUrl = when {
            detailsEndpoint != null && !externalUrl.startsWith("http://") && !externalUrl.startsWith("https://") ->
                resolveEndpoint(detailsEndpoint, mapOf("id" to encodeParam(externalUrl), "url" to encodeParam(externalUrl)))
            !externalUrl.startsWith("http://") && !externalUrl.startsWith("https://") ->
                if (detailsEndpoint != null) resolveEndpoint(detailsEndpoint, mapOf("id" to encodeParam(externalUrl))) else resolveEndpoint(externalUrl, emptyMap())
            else -> externalUrl
        }
        val response = httpClient.getText(requestUrl, headers = configuredHeaders, rewriter = rewriter)
        if (response.statusCode !in 200..299) throw ProviderException("rest_json details HTTP ${response.statusCode} for ${source.internalName}")
        var root = seemaJson.parseToJsonElement(response.bodyText)
        val detailsPath = cfg.str("details_path")
        // details_path narrows the payload to a nested element. If that path is missing, the whole
        // payload is used instead of failing.
        if (detailsPath != null) root = extractByPath(root, detailsPath) ?: root
        // Any payload that is not an object at this point, such as a top-level array, is rejected.
        val obj = root as? JsonObject ?: throw ProviderException("rest_json details payload is not a JSON object.")

        // The generic title falls back to the raw externalUrl, so a title is always present.
        val title = obj.extractString(cfg.str("title_path"), "title", "name") ?: externalUrl
        val titleAr = obj.extractString(cfg.str("title_ar_path"), "title_ar")
        val titleEn = obj.extractString(cfg.str("title_en_path"), "title_en")

        val seasonsArray = extractByPath(obj, cfg.str("seasons_path") ?: "seasons") as? JsonArray
        val seasons = seasonsArray.orEmpty().mapIndexedNotNull { sIndex, sEl ->
            val sObj = sEl as? JsonObject ?: return@mapIndexedNotNull null
            // A missing season number defaults to the 1-based array position, so the third element
            // becomes season 3. Episode numbers default the same way one level down.
            val sNumber = sObj.extractInt(cfg.str("season_number_path"), "season_number", "season", "number") ?: (sIndex + 1)
            val sTitle = sObj.extractString(cfg.str("season_title_path"), "title", "name")
            val episodesArray = extractByPath(sObj, cfg.str("episodes_path") ?: "episodes") as? JsonArray
            val episodes = episodesArray.orEmpty().mapIndexedNotNull { eIndex, eEl ->
                val eObj = eEl as? JsonObject ?: return@mapIndexedNotNull null
                val eNumber = eObj.extractInt(cfg.str("episode_number_path"), "episode_number", "episode", "number") ?: (eIndex + 1)
                // Episodes without any URL field are dropped; the URLs of kept episodes are
                // resolved against baseUrl.
                val eUrl = eObj.extractString(cfg.str("episode_url_path"), "external_url", "url", "stream_url") ?: return@mapIndexedNotNull null
                // airDate keeps only the first 10 characters of the trimmed value, and only if
                // there are at least 10, so a full timestamp is cut to its date part and a shorter
                // value becomes null.
                ProviderEpisode(
                    seasonNumber = sNumber,
                    episodeNumber = eNumber,
                    titleAr = eObj.extractString(cfg.str("episode_title_ar_path"), "title_ar", "title", "name"),
                    titleEn = eObj.extractString(cfg.str("episode_title_path"), "title_en", "title", "name"),
                    overview = eObj.extractString("overview", "description"),
                    thumbnailUrl = eObj.extractString(cfg.str("episode_thumbnail_path"), "thumbnail_url", "still_url", "thumbnail"),
                    runtimeMinutes = eObj.extractInt("runtime_minutes", "runtime"),
                    externalUrl = resolveRelativeIfNeeded(eUrl),
                    externalId = eObj.extractString(cfg.str("episode_id_path"), "id", "external_id"),
                    airDate = eObj.extractString("air_date", "airDate", "released")?.trim()?.take(10)?.takeIf { it.length == 10 },
                )
            }
            // Episodes and seasons are both sorted by number, so payload order does not matter.
            // Duplicate numbers are kept side by side.
            ProviderSeason(sNumber, sTitle, episodes.sortedBy { it.episodeNumber })
        }.sortedBy { it.seasonNumber }

        // Structured cast comes only from the fixed cast_members key, with no config override.
        // Entries without a non-blank name are skipped, and role defaults to cast.
        val castMembersArray = extractByPath(obj, "cast_members") as? JsonArray
        val castMembers = castMembersArray.orEmpty().mapNotNull { cEl ->
            val cObj = cEl as? JsonObject ?: return@mapNotNull null
            val name = cObj.extractString("name")?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
            ProviderCastMember(
                id = cObj.extractInt(""),
                name = name,
                character = cObj.extractString("character")?.trim()?.takeIf(String::isNotEmpty),
                profileUrl = cObj.extractString("profile_url", "profileUrl")?.trim()?.takeIf(String::isNotEmpty),
                role = cObj.extractString("role")?.trim()?.takeIf(String::isNotEmpty) ?: "cast",
            )
        }

        // The next-episode block is kept only when both the season and the episode numbers parse;
        // otherwise nextEpisodeToAir is null.
        val nextAir = (extractByPath(obj, "next_episode_to_air") as? JsonObject)?.let { next ->
            val sEp = next.extractInt("season_number", "season")
            val eEp = next.extractInt("episode_number", "episode")
            if (sEp == null || eEp == null) return@let null
            ProviderNextEpisode(
                seasonNumber = sEp,
                episodeNumber = eEp,
                airDate = next.extractString("air_date", "airDate")?.trim()?.take(10)?.takeIf { it.length == 10 },
                nameAr = next.extractString("name_ar", "name")?.trim()?.takeIf(String::isNotEmpty),
                nameEn = next.extractString("name_en", "name")?.trim()?.takeIf(String::isNotEmpty),
                stillUrl = next.extractString("still_url", "stillUrl")?.trim()?.takeIf(String::isNotEmpty),
            )
        }

        // externalUrl in the result is the URL actually requested, which can differ from the
        // argument after template resolution. When only a generic title exists, it fills the slot
        // for the source language: Arabic sources get titleAr and all others titleEn.
        // nextAiringEpochMs parses the primitive's text as a Long, and inProduction is true only
        // for an explicit true.
        return ProviderMediaDetails(
            externalUrl = requestUrl,
            externalId = obj.extractString(cfg.str("id_path"), "id", "external_id"),
            mediaType = obj.resolveMediaType(),
            titleAr = titleAr ?: if (language == "ar") title else null,
            titleEn = titleEn ?: if (language != "ar") title else null,
            altTitles = obj.extractStringList(cfg.str("alt_titles_path"), "alt_titles"),
            overviewAr = obj.extractString(cfg.str("overview_ar_path"), "overview_ar", "overview"),
            overviewEn = obj.extractString(cfg.str("overview_en_path"), "overview_en", "overview"),
            releaseYear = obj.extractInt(cfg.str("year_path"), "release_year", "year"),
            tmdbId = obj.extractInt(cfg.str("tmdb_id_path"), "tmdb_id", "tmdbId"),
            imdbId = obj.extractString(cfg.str("imdb_id_path"), "imdb_id", "imdbId"),
            posterUrl = obj.extractString(cfg.str("poster_path"), "poster_url", "poster"),
            backdropUrl = obj.extractString(cfg.str("backdrop_path"), "backdrop_url", "backdrop"),
            logoUrl = obj.extractString(cfg.str("logo_path"), "logo_url", "logo"),
            trailerUrl = obj.extractString(cfg.str("trailer_path"), "trailer_url", "trailer"),
            rating = obj.extractDouble(cfg.str("rating_path"), "rating", "vote_average"),
            genres = obj.extractStringList(cfg.str("genres_path"), "genres"),
            cast = obj.extractStringList(cfg.str("cast_path"), "cast"),
            castMembers = castMembers,
            seasons = seasons,
            recommendations = mapItemArray(extractByPath(obj, cfg.str("recommendations_path") ?: "recommendations") as? JsonArray),
            nextAiringEpochMs = (extractByPath(obj, "next_airing_epoch_ms") as? JsonPrimitive)?.contentOrNull?.toLongOrNull(),
            seriesStatus = obj.extractString("series_status", "status")?.trim()?.takeIf(String::isNotEmpty),
            inProduction = obj.extractBoolean("in_production") == true,
            nextEpisodeToAir = nextAir,
            originalLanguage = obj.extractString("original_language", "originalLanguage"),
            runtimeMinutes = obj.extractInt("runtime_minutes", "runtime"),
        )
    }

    override suspend fun getStreams(episodeRef: ProviderEpisodeRef): ProviderStreamBundle {
        // M3U streams need no request. The episode URL is rewritten and validated with http
        // allowed, and the headers recorded for that URL during the last playlist parse are looked
        // up under the lock. If getHome has not run on this instance, or the channel had no
        // headers, only the configured headers apply.
        if (isM3uModeConfigured() && cfg.str("streams_endpoint") == null) {
            val playbackUrl = rewriter.rewrite(episodeRef.externalUrl)
            val normalizedUrl = httpClient.urlPolicy.validateUrl(playbackUrl, allowHttp = true).toString()
            val sourceHeaders = synchronized(m3uHeadersLock) {
                m3uChannelHeaders[normalizedUrl].orEmpty()
            }
            // Channel headers are added after the configured ones, so the channel value wins when
            // a name is shared; the merged map is sanitized again.
            val mergedHeaders = ProviderHttpClient.sanitizeOutboundHeaders(configuredHeaders + sourceHeaders)
            return ProviderStreamBundle(
                links = listOf(
                    ProviderStreamLink(
                        url = normalizedUrl,
                        sourceId = id,
                        sourceKey = internalName,
                        sourceDisplayName = displayName,
                        serverName = displayName,
                        quality = ProviderStreamQuality.AUTO,
                        streamType = ProviderStreamType.detect(normalizedUrl, ""),
                        headers = mergedHeaders,
                        sourcePriorityWeight = priorityWeight,
                    )
                ),
            )
        }
        val streamsEndpoint = cfg.str("streams_endpoint")
        val resolved = if (streamsEndpoint != null) {
            // For a templated request, {id} prefers externalId over the URL, and missing season or
            // episode numbers become 1, so a ref with no numbers yields season=1 and episode=1.
            resolveEndpoint(streamsEndpoint, mapOf("id" to encodeParam(episodeRef.externalId ?: episodeRef.externalUrl), "url" to encodeParam(episodeRef.externalUrl), "season" to (episodeRef.seasonNumber ?: 1).toString(), "episode" to (episodeRef.episodeNumber ?: 1).toString()))
        } else {
            // Without streams_endpoint, the episode URL itself is fetched and expected to return a
            // JSON list of streams.
            resolveRelativeIfNeeded(episodeRef.externalUrl)
        }
        val response = httpClient.getText(resolved, headers = configuredHeaders, rewriter = rewriter)
        if (response.statusCode !in 200..299) throw ProviderException("rest_json streams HTTP ${response.statusCode} for ${source.internalName}")
        val root = seemaJson.parseToJsonElement(response.bodyText)
        // The configured path is tried first, then the fixed keys, then the root itself if it is
        // an array.
        val arr = extractArray(root, cfg.str("streams_path"), "streams", "links", "servers", "data")
        val links = mutableListOf<ProviderStreamLink>()
        val allSubs = mutableListOf<ProviderSubtitleTrack>()
        arr.orEmpty().forEach { el ->
            val obj = el as? JsonObject ?: return@forEach
            val rawStream = obj.extractString(cfg.str("stream_url_path"), "url", "stream_url", "file", "src") ?: return@forEach
            // A link whose URL fails rewriting or validation is skipped instead of failing the
            // whole bundle.
            val normalized = runCatching { httpClient.urlPolicy.validateUrl(rewriter.rewrite(rawStream), allowHttp = true).toString() }.getOrNull() ?: return@forEach
            val qualityText = obj.extractString(cfg.str("quality_path"), "quality", "label", "resolution")
            val streamServer = obj.extractString(cfg.str("server_name_path"), "server_name", "server", "name") ?: displayName
            val typeHint = obj.extractString(cfg.str("stream_type_path"), "stream_type", "type", "mime_type")
            // Per-stream headers are placed after the configured headers in the merge below, so
            // they override configured values with the same name.
            val streamHeaders = StremioAddonProvider.extractHeadersMap(extractByPath(obj, cfg.str("stream_headers_path") ?: "headers"))
            val subs = (extractByPath(obj, cfg.str("subtitles_path") ?: "subtitles") as? JsonArray)?.parseSubtitles().orEmpty()
            // Subtitles stay on their own link and are also collected for the list that covers the
            // whole bundle.
            allSubs.addAll(subs)
            links.add(ProviderStreamLink(url = normalized, sourceId = id, sourceKey = internalName, sourceDisplayName = displayName, serverName = streamServer, quality = ProviderStreamQuality.parse(qualityText, streamServer, normalized), streamType = ProviderStreamType.detect(normalized, typeHint), headers = ProviderHttpClient.sanitizeOutboundHeaders(configuredHeaders + streamHeaders), isDubbed = obj["is_dubbed"]?.jsonPrimitive?.booleanOrNull ?: false, subtitles = subs, sourcePriorityWeight = priorityWeight))
        }
        // The bundle-wide subtitle list is de-duplicated by URL, keeping the first occurrence; the
        // per-link lists are left as they are.
        return ProviderStreamBundle(links = links, subtitles = allSubs.distinctBy { it.url })
    }

    /**
     * Guards every access to m3uChannelHeaders. parseM3uHomePage writes the map and getStreams
     * reads it, possibly from different coroutines.
     */
    private val m3uHeadersLock = Any()

    // Channel request headers keyed by validated stream URL, capped at a fixed number of entries.
    private val m3uChannelHeaders = M3uChannelHeaders()

    /**
     * Groups channels into rows by group title in first-seen order and refreshes the header map as
     * it goes. It returns a single page, because the playlist is not paginated here.
     */
    private fun parseM3uHomePage(playlistText: String, categoryFilter: String?): ProviderHomePage {
        val channels = parseM3uPlaylist(playlistText)
        val grouped = LinkedHashMap<String, MutableList<ProviderSourceItem>>()
        // The category filter is a lowercase substring match on the group name. Blank, live,
        // live_tv and all mean no filtering.
        val filterNorm = categoryFilter?.trim()?.lowercase()?.takeIf { it.isNotEmpty() && it != "live" && it != "live_tv" && it != "all" }
        channels.forEachIndexed { index, ch ->
            val groupName = if (ch.groupTitle.isBlank()) displayName else ch.groupTitle
            if (filterNorm != null && !groupName.lowercase().contains(filterNorm)) return@forEachIndexed
            // The stored externalUrl is the rewritten and validated URL, which getStreams later
            // uses as its header key. Channels whose URL fails validation are dropped.
            val playbackUrl = runCatching { httpClient.urlPolicy.validateUrl(rewriter.rewrite(ch.streamUrl), allowHttp = true).toString() }.getOrNull() ?: return@forEachIndexed
            val sanitizedChannelHeaders = ProviderHttpClient.sanitizeOutboundHeaders(ch.headers)
            synchronized(m3uHeadersLock) {
                // An entry is removed when a channel now has no headers, so headers from an
                // earlier parse of the same URL are not reused.
                if (sanitizedChannelHeaders.isNotEmpty()) m3uChannelHeaders.put(playbackUrl, sanitizedChannelHeaders) else m3uChannelHeaders.remove(playbackUrl)
            }
            // externalId prefers tvg-id; otherwise it uses the 1-based playlist position, for
            // example live_5 for the fifth channel. rank uses the same position, so channels
            // removed by the filter still count.
            val item = ProviderSourceItem(
                sourceId = id,
                sourceKey = internalName,
                sourcePriorityWeight = priorityWeight,
                externalUrl = playbackUrl,
                externalId = ch.tvgId?.takeIf(String::isNotBlank) ?: "live_${index + 1}",
                mediaType = SeemaMediaType.LIVE,
                title = ch.name,
                titleAr = if (language == "ar") ch.name else null,
                titleEn = if (language != "ar") ch.name else null,
                posterUrl = ch.tvgLogo,
                logoUrl = ch.tvgLogo,
                genres = listOf(groupName),
                rank = index + 1,
            )
            grouped.getOrPut(groupName) { mutableListOf() }.add(item)
        }
        // Row slugs use the group's 0-based position among the groups that were kept, for example
        // <internalName>_live_0 for the first.
        val rows = grouped.entries.mapIndexed { i, (groupTitle, items) ->
            ProviderHomeRow(groupTitle, groupTitle, "${source.internalName}_live_$i", items)
        }
        return ProviderHomePage(rows, hasNextPage = false)
    }

    /**
     * One playlist entry. Its headers come from the EXTVLCOPT lines between its EXTINF line and
     * its URL.
     */
    data class M3uChannel(val name: String, val streamUrl: String, val tvgId: String? = null, val tvgName: String? = null, val tvgLogo: String? = null, val groupTitle: String = "", val headers: Map<String, String> = emptyMap())

    /**
     * Maps raw item objects to source items. An object with no title field is dropped, and a
     * missing URL falls back to the item id, which is then resolved against baseUrl like any path.
     * rank is the 1-based position in the raw array, so gaps appear where elements were dropped.
     */
    private fun mapItemArray(rawItems: JsonArray?): List<ProviderSourceItem> = rawItems.orEmpty().mapIndexedNotNull { index, element ->
        val obj = element as? JsonObject ?: return@mapIndexedNotNull null
        val title = obj.extractString(cfg.str("title_path"), "title", "name", "title_ar", "title_en") ?: return@mapIndexedNotNull null
        val itemExternalId = obj.extractString(cfg.str("id_path"), "id", "external_id", "")
        val url = obj.extractString(cfg.str("url_path"), "external_url", "url", "href") ?: itemExternalId ?: return@mapIndexedNotNull null
        ProviderSourceItem(
            sourceId = id,
            sourceKey = internalName,
            sourcePriorityWeight = priorityWeight,
            externalUrl = resolveRelativeIfNeeded(url),
            externalId = itemExternalId,
            mediaType = obj.resolveMediaType(),
            title = title,
            titleAr = obj.extractString(cfg.str("title_ar_path"), "title_ar"),
            titleEn = obj.extractString(cfg.str("title_en_path"), "title_en"),
            altTitles = obj.extractStringList(cfg.str("alt_titles_path"), "alt_titles"),
            overviewAr = obj.extractString(cfg.str("overview_ar_path"), "overview_ar", "overview"),
            overviewEn = obj.extractString(cfg.str("overview_en_path"), "overview_en", "overview"),
            releaseYear = obj.extractInt(cfg.str("year_path"), "release_year", "year"),
            tmdbId = obj.extractInt(cfg.str("tmdb_id_path"), "tmdb_id", "tmdbId"),
            imdbId = obj.extractString(cfg.str("imdb_id_path"), "imdb_id", "imdbId"),
            posterUrl = obj.extractString(cfg.str("poster_path"), "poster_url", "poster"),
            backdropUrl = obj.extractString(cfg.str("backdrop_path"), "backdrop_url", "backdrop"),
            logoUrl = obj.extractString(cfg.str("logo_path"), "logo_url", "logo"),
            trailerUrl = obj.extractString(cfg.str("trailer_path"), "trailer_url", "trailer"),
            rating = obj.extractDouble(cfg.str("rating_path"), "rating", "vote_average"),
            genres = obj.extractStringList(cfg.str("genres_path"), "genres"),
            cast = obj.extractStringList(cfg.str("cast_path"), "cast"),
            rank = index + 1,
            originalLanguage = obj.extractString("original_language", "originalLanguage"),
            runtimeMinutes = obj.extractInt("runtime_minutes", "runtime"),
        )
    }

    /**
     * Subtitle tracks whose URL fails rewriting or validation are dropped. A missing language or
     * format becomes an empty string, and a missing label becomes Subtitle.
     */
    private fun JsonArray.parseSubtitles(): List<ProviderSubtitleTrack> = mapNotNull { el ->
        val obj = el as? JsonObject ?: return@mapNotNull null
        val url = obj.extractString("url", "src") ?: return@mapNotNull null
        ProviderSubtitleTrack(runCatching { httpClient.urlPolicy.validateUrl(rewriter.rewrite(url), allowHttp = true).toString() }.getOrNull() ?: return@mapNotNull null, obj.extractString("language", "lang") ?: "", obj.extractString("label", "name") ?: "Subtitle", obj.extractString("format") ?: "")
    }

    /**
     * Media type resolution tries, in order: the payload's own type if it parses, then the
     * config's default_media_type, then the first supported type, then MOVIE.
     */
    private fun JsonObject.resolveMediaType(): SeemaMediaType {
        val wire = extractString(cfg.str("media_type_path"), "media_type", "type")
        wire?.let { SeemaMediaType.fromWireOrNull(it)?.let { parsed -> return parsed } }
        cfg.str("default_media_type")?.let { return SeemaMediaType.fromWire(it) }
        return supportedTypes.firstOrNull() ?: SeemaMediaType.MOVIE
    }

    /**
     * Replaces each {name} placeholder literally; placeholders not found in params stay in the
     * URL. Values must already be encoded by the caller, since they are inserted as given.
     */
    private fun resolveEndpoint(template: String, params: Map<String, String>): String {
        var expanded = template.trim()
        params.forEach { (k, v) -> expanded = expanded.replace("{$k}", v) }
        return resolveRelativeIfNeeded(expanded)
    }

    /**
     * Absolute http or https URLs, in any letter case, pass through unchanged. Anything else is
     * joined to baseUrl with exactly one slash, so a base ending in /api/ and the path /list join
     * as /api/list. With a blank baseUrl, the trimmed path is returned as it is.
     */
    private fun resolveRelativeIfNeeded(urlOrPath: String): String {
        val trimmed = urlOrPath.trim()
        if (trimmed.startsWith("https://", true) || trimmed.startsWith("http://", true)) return trimmed
        return if (baseUrl.isBlank()) trimmed else "${baseUrl.trimEnd(*charArrayOf('/'))}/${trimmed.trimStart(*charArrayOf('/'))}"
    }

    companion object {
        private const val MAX_CACHED_M3U_HEADER_ENTRIES = 512
        /**
         * A line-based M3U parser. An EXTINF line sets the pending name and attributes, and
         * EXTVLCOPT lines add User-Agent or Referer. The next line that is not a comment becomes a
         * channel and resets the pending state. Other comment lines, such as EXTM3U, are ignored.
         */
        fun parseM3uPlaylist(playlistText: String): List<M3uChannel> {
            val lines = playlistText.lineSequence().map { it.trim() }.toList()
            val channels = mutableListOf<M3uChannel>()
            var pendingName: String? = null
            var pendingAttrs = emptyMap<String, String>()
            var pendingHeaders = mutableMapOf<String, String>()
            lines.forEach { line ->
                when {
                    line.isEmpty() -> Unit
                    line.startsWith("#EXTINF:", ignoreCase = true) -> {
                        // Everything after the last comma is the display title and everything
                        // before it holds the attributes; without a comma, the title is empty and
                        // tvg-name is used instead.
                        val commaIdx = line.lastIndexOf(',')
                        val metaPart = if (commaIdx >= 0) line.substring(0, commaIdx) else line
                        val displayTitle = if (commaIdx >= 0) line.substring(commaIdx + 1).trim() else ""
                        // Attribute keys are lowercased, so TVG-ID and tvg-id are found by the
                        // same lookup.
                        pendingAttrs = ATTR_RE.findAll(metaPart).associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }
                        pendingName = displayTitle.ifBlank { pendingAttrs["tvg-name"].orEmpty() }
                        // A new EXTINF line discards any options gathered since the previous one.
                        pendingHeaders.clear()
                    }
                    line.startsWith("#EXTVLCOPT:", ignoreCase = true) -> {
                        val opt = line.substringAfter(':').trim()
                        when {
                            opt.startsWith("http-user-agent=", ignoreCase = true) -> pendingHeaders["User-Agent"] = opt.substringAfter('=')
                            opt.startsWith("http-referrer=", ignoreCase = true) -> pendingHeaders["Referer"] = opt.substringAfter('=')
                        }
                    }
                    !line.startsWith("#") -> {
                        // A URL line with no pending name uses its last path segment as the title,
                        // so a URL ending in /news.m3u8 gets the title news.m3u8.
                        val title = pendingName?.takeIf(String::isNotBlank) ?: line.substringAfterLast('/')
                        channels.add(M3uChannel(title, line, pendingAttrs["tvg-id"].orEmpty().takeIf(String::isNotBlank), pendingAttrs["tvg-name"].orEmpty().takeIf(String::isNotBlank), pendingAttrs["tvg-logo"].orEmpty().takeIf(String::isNotBlank), pendingAttrs["group-title"].orEmpty(), pendingHeaders.toMap()))
                        // Resets the pending state so attributes and headers never carry over to
                        // the next URL. The channel received a copy of the headers, so a fresh map
                        // is started.
                        pendingName = null; pendingAttrs = emptyMap(); pendingHeaders = mutableMapOf()
                    }
                }
            }
            return channels
        }
        /**
         * Matches key="value" pairs, where a value cannot contain a double quote.
         */
        private val ATTR_RE = Regex("""([\w-]+)="([^"]*)"""")
        /**
         * Walks a dot-separated path through objects by key and through arrays by numeric index,
         * for example data.items.0.title. A null or blank path gives null, and $ or . gives the
         * root. Empty segments are skipped. Any missing step, or a final JSON null, gives null.
         */
        fun extractByPath(root: JsonElement, path: String?): JsonElement? {
            if (path.isNullOrBlank()) return null
            if (path == "$" || path == ".") return root
            var current: JsonElement = root
            path.split(*charArrayOf('.')).forEach { segment ->
                val key = segment.trim(); if (key.isEmpty()) return@forEach
                current = when {
                    current is JsonObject -> (current as JsonObject)[key] ?: return null
                    current is JsonArray -> key.toIntOrNull()?.let { (current as JsonArray).getOrNull(it) } ?: return null
                    else -> return null
                }
            }
            return current.takeIf { it !is JsonNull }
        }
        /**
         * Returns the first array found along the non-blank paths, in order. If none yields one
         * and the root itself is an array, the root is returned. The early return covers a payload
         * that is a bare array when no specific path was given first.
         */
        private fun extractArray(root: JsonElement, vararg paths: String?): JsonArray? {
            if (root is JsonArray && paths.firstOrNull().isNullOrBlank()) return root
            return paths.firstNotNullOfOrNull { path -> if (path.isNullOrBlank()) null else extractByPath(root, path) as? JsonArray }
                ?: (root as? JsonArray)
        }
        /**
         * Each extractor tries its paths in order, skips null or blank ones, and returns the first
         * usable value; this is how config paths take precedence over the fixed fallback keys.
         * Strings are trimmed, and empty ones count as missing.
         */
        private fun JsonElement.extractString(vararg paths: String?): String? = paths.firstNotNullOfOrNull { p -> if (p.isNullOrBlank()) null else (extractByPath(this, p) as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(String::isNotEmpty) }
        /**
         * Numbers are also accepted as quoted strings, so "7" and 7 both give 7. Text that does
         * not parse counts as missing and the next path is tried.
         */
        private fun JsonElement.extractInt(vararg paths: String?): Int? = paths.firstNotNullOfOrNull { p -> if (p.isNullOrBlank()) null else (extractByPath(this, p) as? JsonPrimitive)?.let { it.intOrNull ?: it.contentOrNull?.trim()?.toIntOrNull() } }
        private fun JsonElement.extractDouble(vararg paths: String?): Double? = paths.firstNotNullOfOrNull { p -> if (p.isNullOrBlank()) null else (extractByPath(this, p) as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.trim()?.toDoubleOrNull() } }
        private fun JsonElement.extractBoolean(vararg paths: String?): Boolean? = paths.firstNotNullOfOrNull { p -> if (p.isNullOrBlank()) null else (extractByPath(this, p) as? JsonPrimitive)?.booleanOrNull }
        /**
         * Only the first path that resolves to an array is used, even if every element is then
         * dropped. Elements that are not primitives, or that are blank, are dropped.
         */
        private fun JsonElement.extractStringList(vararg paths: String?): List<String> = paths.firstNotNullOfOrNull { p -> if (p.isNullOrBlank()) null else extractByPath(this, p) as? JsonArray }?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(String::isNotEmpty) }.orEmpty()
        /**
         * Form encoding turns spaces into +, which is replaced here with %20 so the value works in
         * both paths and queries; "tom jerry" becomes tom%20jerry. A literal + has already been
         * encoded as %2B.
         */
        private fun encodeParam(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
        /**
         * Reads a config key. Only non-blank primitive values count, and they are trimmed.
         * Objects, arrays and JSON null read as absent.
         */
        private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)
    }
}
