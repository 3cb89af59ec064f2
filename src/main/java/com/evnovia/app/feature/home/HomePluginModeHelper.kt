package com.evnovia.app.feature.home

import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import com.evnovia.app.core.cs3.Cs3SyncState
import com.evnovia.app.core.merge.BindingMatchMethod
import com.evnovia.app.core.merge.SeemaRrfMerger
import com.evnovia.app.core.merge.SeemaTitleNormalizer
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.merge.UnifiedSourceBinding
import com.evnovia.app.core.provider.model.ProviderHomeRow
import com.evnovia.app.core.provider.model.ProviderSourceItem
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.registry.ProviderRegistry
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Plugin-native mode helpers. Pure, side-effect-free functions that:
 *   - order admin source configurations,
 *   - resolve the currently-selected source,
 *   - decide [HomeFeedMode] for a selected source,
 *   - map [ProviderHomeRow] payloads into UI rows, and
 *   - manage append-dedup for plugin-native pagination.
 */
object HomePluginModeHelper {

    /**
     * Minimum number of cards a live row must have to keep advertising a
     * next page. A live row with fewer cards is treated as complete.
     */
    const val LIVE_ROW_MIN_PAGINATION_SIZE: Int = 8

    /**
     * Default-first ordering:
     *   1. `is_default_home` true.
     *   2. `display_order` ascending.
     *   3. Higher `priority_weight` next.
     *   4. Alphabetical tie-breaker.
     */
    val OPTION_COMPARATOR: Comparator<HomeSourceOption> =
        compareByDescending<HomeSourceOption> { it.isDefaultHome }
            .thenBy { it.displayOrder }
            .thenByDescending { it.priorityWeight }
            .thenBy { it.displayName }

    /**
     * Build the user-visible, ordered source list for Home.
     *
     * @param sourceConfigs            admin source configs.
     * @param activeProviders          currently loaded providers.
     * @param cs3SyncState             only used to enrich per-source errors.
     */
    fun buildOrderedSourceOptions(
        sourceConfigs: List<PublicManagedSourceDto>,
        activeProviders: List<SeemaProvider>,
        cs3SyncState: Cs3SyncState = Cs3SyncState(),
    ): List<HomeSourceOption> {
        // If two active providers share an id, the later one in the list wins here.
        val providerById: Map<String, SeemaProvider> = activeProviders.associateBy { it.id }
        val seenIds = HashSet<String>()
        val out = ArrayList<HomeSourceOption>(maxOf(sourceConfigs.size, activeProviders.size))

        for (cfg: PublicManagedSourceDto in sourceConfigs.sortedWith(ProviderRegistry.SOURCE_DISPLAY_COMPARATOR)) {
            // Records every configured id so the second loop below skips providers that already
            // have a config row.
            seenIds.add(cfg.id)
            val provider: SeemaProvider? = providerById[cfg.id]
            out.add(
                HomeSourceOption(
                    sourceId = cfg.id,
                    internalName = cfg.internalName,
                    displayName = cfg.displayName.takeIf { it.isNotBlank() } ?: cfg.internalName,
                    adapterType = cfg.adapterType,
                    isDefaultHome = cfg.isDefaultHome,
                    displayOrder = cfg.displayOrder,
                    priorityWeight = cfg.priorityWeight,
                    isLoaded = provider != null,
                    errorMessage = if (provider == null) cs3SyncState.errorsBySourceId[cfg.id] else null,
                )
            )
        }

        // Loaded providers without a matching admin config are still listed,
        // as non-default sources placed after the configured ones.
        for (provider: SeemaProvider in activeProviders) {
            // add() returns false for ids already seen, which filters out configured sources and
            // repeated provider ids in one step.
            if (seenIds.add(provider.id)) {
                out.add(
                    HomeSourceOption(
                        sourceId = provider.id,
                        internalName = provider.internalName,
                        displayName = provider.displayName.takeIf { it.isNotBlank() } ?: provider.internalName,
                        adapterType = provider.adapterType,
                        isDefaultHome = false,
                        displayOrder = 1_000,
                        priorityWeight = provider.priorityWeight,
                        isLoaded = true,
                        errorMessage = null,
                    )
                )
            }
        }

        // The sort is stable, so options that tie on all four keys keep the order built above.
        return out.sortedWith(OPTION_COMPARATOR)
    }

    fun resolveSelectedSourceId(
        orderedOptions: List<HomeSourceOption>,
        currentSelectedSourceId: String?,
    ): String? {
        if (orderedOptions.isEmpty()) return null
        if (currentSelectedSourceId != null && orderedOptions.any { it.sourceId == currentSelectedSourceId }) {
            return currentSelectedSourceId
        }
        // After a stale or null selection, the fallback order is: the default source, then the
        // first cs3_plugin source, then the first option.
        orderedOptions.firstOrNull { it.isDefaultHome }?.sourceId?.let { return it }
        orderedOptions.firstOrNull { it.adapterType.equals("cs3_plugin", ignoreCase = true) }
            ?.sourceId?.let { return it }
        return orderedOptions.first().sourceId
    }

    /**
     * Mode rules:
     *   - null selection / rest_json   → UNIFIED_SDUI
     *   - any other adapter type       → PLUGIN_NATIVE
     */
    fun resolveHomeFeedMode(selectedOption: HomeSourceOption?): HomeFeedMode {
        if (selectedOption == null) return HomeFeedMode.UNIFIED_SDUI
        // Trimmed and lowercased, so " REST_JSON " still maps to UNIFIED_SDUI, while a blank
        // adapter type falls to PLUGIN_NATIVE.
        val adapter = selectedOption.adapterType.trim().lowercase()
        return when (adapter) {
            "rest_json" -> HomeFeedMode.UNIFIED_SDUI
            else        -> HomeFeedMode.PLUGIN_NATIVE
        }
    }

    /**
     * Map provider-emitted [ProviderHomeRow] payloads to plugin-native rows.
     *
     * The mapper does not impose any ordering beyond preserving plugin order
     * within a row and across rows.
     *
     * Fallback ID rules: prefer the plugin-provided id; if blank, build an
     * occurrence-index id keyed off provider/index/title.
     */
    fun mapProviderHomeRowsToNativeState(
        provider: SeemaProvider,
        rows: List<ProviderHomeRow>,
    ): List<PluginNativeRowState> {
        // Only rows that produce cards advance this counter. Three rows sharing a category, with
        // the middle one empty, get local indices 0 and 1.
        val nextLocalIdxByCategory = HashMap<String?, Int>()
        val out = ArrayList<PluginNativeRowState>(rows.size)
        rows.forEachIndexed { rowIdx, row ->
            val cards = mapPluginItemsToOrderedCards(provider, row.items)
            // An empty row is dropped, but rowIdx still counts it, so the fallback id keeps the
            // row's original position.
            if (cards.isEmpty()) return@forEachIndexed
            // Fallback ids look like "p1::2::Trending". When the English title is blank, the slug
            // is used instead.
            val rowId = row.id.takeIf { it.isNotBlank() }
                ?: "${provider.id}::$rowIdx::${row.titleEn.takeIf { it.isNotBlank() } ?: row.slug}"
            val catKey = row.categoryKey?.takeIf { it.isNotBlank() }
                ?: row.titleEn.takeIf { it.isNotBlank() }
                ?: row.slug
            val nextLocalIndex = nextLocalIdxByCategory[catKey] ?: 0
            nextLocalIdxByCategory[catKey] = nextLocalIndex + 1
            // A localIndex of 0 is treated as unset and replaced by the per-category counter.
            val localIndex = if (row.localIndex > 0) row.localIndex else nextLocalIndex

            // A live row with fewer cards than a full page has no further pages,
            // so Load More is not offered for it.
            val isLiveRow = cards.all { it.mediaType == SeemaMediaType.LIVE }
            // The cards list is non-empty here, so all() cannot pass vacuously. A row of 5 live
            // cards has no next page whatever the provider says. A row of 8 keeps the provider's
            // flag.
            val effectiveHasNext = if (isLiveRow && cards.size < LIVE_ROW_MIN_PAGINATION_SIZE) {
                false
            } else {
                row.hasNextPage
            }

            out.add(
                PluginNativeRowState(
                    rowId = rowId,
                    categoryKey = catKey,
                    titleAr = row.titleAr.takeIf { it.isNotBlank() } ?: row.titleEn,
                    titleEn = row.titleEn.takeIf { it.isNotBlank() } ?: row.titleAr,
                    cards = cards,
                    currentPage = 1,
                    hasNextPage = effectiveHasNext,
                    isHorizontalImages = row.isHorizontalImages,
                    rowLocalIndex = localIndex,
                    isLiveRow = isLiveRow,
                )
            )
        }
        return out
    }

    /**
     * From a paginated provider fetch, pick the row that matches the on-screen
     * plugin row being loaded.
     *
     * Strategy:
     *   1. Exact (case-insensitive) match on `titleAr` / `titleEn`.
     *   2. If every returned title is blank or matches [PluginNativeRowState.categoryKey],
     *      align by [PluginNativeRowState.rowLocalIndex] within the provider row list.
     *   3. Single-row providers: use that row, unless a live target row would get
     *      a row without any live items.
     */
    fun selectMatchingPaginatedRow(
        targetRow: PluginNativeRowState,
        returnedRows: List<ProviderHomeRow>,
    ): ProviderHomeRow? {
        if (returnedRows.isEmpty()) return null
        val arTrim = targetRow.titleAr.trim()
        val enTrim = targetRow.titleEn.trim()
        // Titles are matched across languages, so a target Arabic title may equal a returned
        // English one. A blank target title is skipped so it cannot match blank returned titles.
        returnedRows.firstOrNull { row ->
            val rAr = row.titleAr.trim()
            val rEn = row.titleEn.trim()
            (arTrim.isNotEmpty() &&
                (rAr.equals(arTrim, ignoreCase = true) || rEn.equals(arTrim, ignoreCase = true))) ||
                (enTrim.isNotEmpty() &&
                    (rEn.equals(enTrim, ignoreCase = true) || rAr.equals(enTrim, ignoreCase = true)))
        }?.let { return it }
        val catTrim = targetRow.categoryKey.trim()
        // When returned titles are blank or just repeat the category key, they cannot identify a
        // row, so the row's position is used instead.
        val allTitlesBlankOrCategoryEcho = returnedRows.all { row ->
            val t = row.titleEn.takeIf { it.isNotBlank() } ?: row.titleAr
            t.isBlank() || (catTrim.isNotEmpty() && t.trim().equals(catTrim, ignoreCase = true))
        }
        // The range check keeps a stale rowLocalIndex from indexing past the returned list.
        if (allTitlesBlankOrCategoryEcho &&
            targetRow.rowLocalIndex in returnedRows.indices
        ) {
            return returnedRows[targetRow.rowLocalIndex]
        }
        if (returnedRows.size == 1) {
            val only = returnedRows[0]
            // A single row with no items is still returned. Only a non-empty row with no live
            // items is refused for a live target.
            if (targetRow.isLiveRow &&
                only.items.isNotEmpty() &&
                only.items.none { it.mediaType == SeemaMediaType.LIVE }
            ) {
                return null
            }
            return only
        }
        return null
    }

    fun mapPluginItemsToOrderedCards(
        provider: SeemaProvider,
        items: List<ProviderSourceItem>,
    ): List<UnifiedMediaCard> {
        if (items.isEmpty()) return emptyList()
        // Preserve plugin-provided ordering exactly. Dedup by (externalUrl) then
        // by canonicalId so duplicate items from the plugin don't visually repeat.
        val seenUrls = HashSet<String>(items.size * 2)
        val seenIds = HashSet<String>(items.size * 2)
        val out = ArrayList<UnifiedMediaCard>(items.size)
        items.forEachIndexed { ordinal, item ->
            val rank = item.rank ?: (ordinal + 1)
            // The card is built before the duplicate checks because its canonicalId is one of the
            // keys.
            val card = mapSinglePluginItemToCard(provider, item, rank)
            val urlKey = item.externalUrl.trim()
            // Items with a blank URL skip the URL check and are deduplicated by canonicalId alone.
            // An item rejected here never records its id.
            if (urlKey.isNotEmpty() && !seenUrls.add(urlKey)) return@forEachIndexed
            if (!seenIds.add(card.canonicalId)) return@forEachIndexed
            out.add(card)
        }
        return out
    }

    /**
     * Maps a single plugin item to a card. The canonicalId is
     * `tmdb:{type}:{id}` when a TMDB id is present; otherwise it falls back to a
     * deterministic local id. External raw URLs never become the canonicalId.
     */
    fun mapSinglePluginItemToCard(
        provider: SeemaProvider,
        item: ProviderSourceItem,
        rank: Int,
    ): UnifiedMediaCard {
        // If every title is blank, the external URL becomes the raw title, and it may itself be
        // blank.
        val rawTitle = item.title.trim().takeIf { it.isNotEmpty() }
            ?: item.titleAr?.trim()?.takeIf { it.isNotEmpty() }
            ?: item.titleEn?.trim()?.takeIf { it.isNotEmpty() }
            ?: item.externalUrl
        val norm = SeemaTitleNormalizer.extractAndNormalizeMediaTitle(rawTitle)
        // The normalized Arabic title from titleAr is used only if it is non-empty. Otherwise it
        // falls back to the title extracted from rawTitle. The English title works the same way.
        val arNorm = item.titleAr?.let { SeemaTitleNormalizer.normalizeArabicText(it) }.takeIf { !it.isNullOrEmpty() }
            ?: norm.titleArNorm
        val enNorm = item.titleEn?.let { SeemaTitleNormalizer.extractAndNormalizeMediaTitle(it).titleEnNorm }.takeIf { !it.isNullOrEmpty() }
            ?: norm.titleEnNorm
        // Release year:
        //   1. Use item.releaseYear when it lies in 1900..current+1.
        //   2. Otherwise take an explicit parenthesized year from the title.
        //      Years are never inferred from other digits in the title.
        val maxPlausibleYear = currentMaxPlausibleYear()
        // For example, a releaseYear of 1850 is rejected, and a title "Film (1999)" then supplies
        // 1999.
        val parsedYear: Int? = item.releaseYear?.takeIf { it in 1900..maxPlausibleYear }
            ?: extractExplicitParenthesizedYear(rawTitle, maxPlausibleYear)
        // A tmdbId of 0 or less is treated as absent and gets a local id, e.g.
        // tmdb:{wireValue}:603 only for a positive id.
        val canonicalId = if (item.tmdbId != null && item.tmdbId!! > 0) {
            "tmdb:${item.mediaType.wireValue}:${item.tmdbId!!}"
        } else {
            SeemaRrfMerger.buildDeterministicLocalCanonicalId(
                mediaType = item.mediaType,
                titleEnNorm = enNorm,
                titleArNorm = arNorm,
                releaseYear = parsedYear,
            )
        }
        // The binding comes straight from the provider's own listing rather than from a match,
        // hence full confidence.
        val binding = UnifiedSourceBinding(
            sourceKey = provider.internalName,
            sourceId = provider.id,
            externalId = item.externalId,
            externalUrl = item.externalUrl,
            confidenceScore = 1.0,
            matchMethod = BindingMatchMethod.MANUAL_ADMIN,
            rank = rank,
            priorityWeight = provider.priorityWeight,
        )
        val titleAr = item.titleAr?.trim()?.takeIf { it.isNotEmpty() }
        val titleEn = item.titleEn?.trim()?.takeIf { it.isNotEmpty() }
        // A card from one plugin starts with score 0 and a single provider hit.
        return UnifiedMediaCard(
            canonicalId = canonicalId,
            mediaType = item.mediaType,
            tmdbId = item.tmdbId,
            imdbId = item.imdbId,
            titleAr = titleAr,
            titleEn = titleEn,
            displayTitleAr = titleAr ?: titleEn ?: rawTitle,
            displayTitleEn = titleEn ?: titleAr ?: rawTitle,
            overviewAr = item.overviewAr,
            overviewEn = item.overviewEn,
            posterUrl = item.posterUrl,
            tmdbPosterHash = SeemaTitleNormalizer.extractTmdbPosterHash(item.posterUrl),
            backdropUrl = item.backdropUrl,
            logoUrl = item.logoUrl,
            trailerUrl = item.trailerUrl,
            releaseYear = parsedYear,
            rating = item.rating,
            genres = item.genres,
            altTitles = item.altTitles,
            cast = item.cast,
            rrfScore = 0.0,
            sourceCount = 1,
            sourceBindings = listOf(binding),
            // Provider quality string normalized to a short badge label.
            qualityLabel = formatQualityBadge(item.quality),
            posterHeaders = item.extraHeaders,
        )
    }

    /**
     * Map any quality string to a short pill-friendly label, preserving novel
     * labels rather than coercing them.
     * - null/blank → null (pill hidden)
     * - well-known aliases → canonical short labels (BluRay, TS, CAM, HDR, ...)
     * - anything else → trimmed & length-capped (≤ 12) so the pill stays tidy
     */
    internal fun formatQualityBadge(raw: String?): String? {
        val clean = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Locale.US keeps the lowercasing locale-independent, e.g. "HDCAM" maps to "CAM" on any
        // device. "1080p WEB x265 HEVC" is cut to "1080p WEB x2".
        return when (clean.lowercase(Locale.US)) {
            "bluray", "blueray"            -> "BluRay"
            "webrip", "webdl", "web-dl"    -> "WEB-DL"
            "camrip", "hdcam", "cam"       -> "CAM"
            "telesync", "ts"               -> "TS"
            "telecine", "tc"               -> "TC"
            "hdr"                          -> "HDR"
            "4k", "fourk"                  -> "4K"
            "uhd"                          -> "UHD"
            "hd"                           -> "HD"
            "sd"                           -> "SD"
            "dvd"                          -> "DVD"
            "sdr"                          -> "SDR"
            "hq"                           -> "HQ"
            else                           -> clean.take(12)
        }
    }

    /**
     * Upper bound for "plausible release year" used by the strict year parser:
     * the current UTC year plus one.
     */
    private fun currentMaxPlausibleYear(): Int {
        // UTC keeps the bound from depending on the device time zone around the year boundary.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        return cal.get(Calendar.YEAR) + 1
    }

    /**
     * Match a 4-digit year inside literal parentheses. Examples that match:
     * `(2023)`, `(2023) [HD]`, `Movie Name (2023).mp4`.
     *
     * Examples that do NOT match (and therefore leave the year null):
     *   - bare 4-digit numbers (`Movie 2023 remastered`)
     *   - years in other brackets (`[2023]`)
     *   - years with spaces inside the parentheses (`( 2023 )`)
     */
    private val EXPLICIT_PAREN_YEAR_RE: Regex =
        Regex("""\((\d{4})\)""")

    /**
     * Scan [rawTitle] for the LAST literal `(YYYY)` substring whose value is in
     * 1900..[maxPlausibleYear]; later matches win over earlier ones.
     */
    internal fun extractExplicitParenthesizedYear(
        rawTitle: String,
        maxPlausibleYear: Int = currentMaxPlausibleYear(),
    ): Int? {
        // Without '(' no match is possible, so the character copy below is skipped.
        if (!rawTitle.contains('(')) return null
        // Normalize Arabic-Indic / Persian-Indic digits so a title like (٢٠٢٣)
        // still parses; only this local copy of the title is changed.
        val normalized = buildString(rawTitle.length) {
            // Java regex \d matches only ASCII digits by default, so '٣' (0x0663) must become '3'
            // before matching.
            for (c in rawTitle) {
                append(
                    when (c.code) {
                        in 0x0660..0x0669 -> ('0' + (c.code - 0x0660)).toChar()
                        in 0x06F0..0x06F9 -> ('0' + (c.code - 0x06F0)).toChar()
                        else -> c
                    }
                )
            }
        }
        var lastValid: Int? = null
        for (m in EXPLICIT_PAREN_YEAR_RE.findAll(normalized)) {
            // Each match is four ASCII digits, so the conversion always succeeds.
            val y = m.groupValues[1].toIntOrNull() ?: continue
            // Later in-range matches overwrite earlier ones. "Film (1984) (2023)" gives 2023, and
            // "(2023) (9999)" still gives 2023.
            if (y in 1900..maxPlausibleYear) lastValid = y
        }
        return lastValid
    }

    /**
     * Append next-page cards from plugin pagination. Incoming cards whose
     * canonicalId or any source-binding URL was already seen are dropped.
     * If [incoming] is empty we keep [existing] unchanged.
     */
    fun mergePluginRowNextPage(
        existing: List<UnifiedMediaCard>,
        incoming: List<UnifiedMediaCard>,
    ): List<UnifiedMediaCard> {
        // The same existing list instance is returned, not a copy.
        if (incoming.isEmpty()) return existing
        // With nothing on screen, incoming cards are deduplicated by canonicalId only, keeping the
        // first occurrence.
        if (existing.isEmpty()) return incoming.distinctBy { it.canonicalId }
        val seenIds = HashSet<String>(existing.size * 2)
        val seenUrls = HashSet<String>(existing.size * 2)
        for (prev in existing) {
            seenIds.add(prev.canonicalId)
            for (b in prev.sourceBindings) {
                // Blank URLs are not recorded, so cards without URLs never collide by URL.
                val u = b.externalUrl.trim()
                if (u.isNotEmpty()) seenUrls.add(u)
            }
        }
        val out = ArrayList<UnifiedMediaCard>(existing.size + incoming.size)
        // Existing cards keep their order, and new cards are only appended after them.
        out.addAll(existing)
        for (next in incoming) {
            val urls = next.sourceBindings.mapNotNull { it.externalUrl.trim().takeIf { u -> u.isNotEmpty() } }
            // A collision on any one binding URL drops the whole card.
            val urlCollision = urls.any { it in seenUrls }
            val idCollision = next.canonicalId in seenIds
            if (urlCollision || idCollision) continue
            // Accepted cards are registered so repeats later in the same incoming page are also
            // dropped.
            seenIds.add(next.canonicalId)
            seenUrls.addAll(urls)
            out.add(next)
        }
        return out
    }
}
