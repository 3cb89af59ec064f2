package com.evnovia.app.feature.details

import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.catalog.SeemaDateUtils
import com.evnovia.app.core.merge.AudioHint
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.merge.UnifiedEpisodeSourceRef
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderNextEpisode
import com.evnovia.app.core.provider.model.SeemaMediaType
import java.util.Locale

/**
 * Pure helpers powering the episode grid: range chunking, watched
 * overlays, filtering, sorting, countdown and resume logic.
 */
object EpisodeGridEngine {

    /** Default window size for episode range chunks. */
    const val DEFAULT_CHUNK_SIZE: Int = 50

    /**
     * Builds a list of episode range chunks for a series whose episode
     * count exceeds [chunkSize]. Returns an empty list when the
     * series is short enough to be displayed in a single window
     * (callers should treat empty as "no chunking needed").
     * [episodeNumbers] are the numbers of the listed episodes, in list order; each chunk is
     * labelled with the numbers at its two ends.
     *
     * The final chunk may be shorter than [chunkSize].
     */
    fun buildRangeChunks(
        episodeNumbers: List<Int>,
        chunkSize: Int = DEFAULT_CHUNK_SIZE
    ): List<EpisodeRangeChunk> {
        val episodeCount = episodeNumbers.size
        // A chunkSize of 0 or less would never advance index in the loop below, so it returns
        // empty. A count that fits in one chunk also returns empty, which callers read as "no
        // chunking".
        if (episodeCount <= chunkSize || chunkSize <= 0) return emptyList()
        val chunks = mutableListOf<EpisodeRangeChunk>()
        var index = 0
        var chunkIndex = 0
        while (index < episodeCount) {
            // Example: episodes 1..120 in ascending order at size 50 give 1–50, 51–100 and
            // 101–120, with offsets 0–50, 50–100 and 100–120; in descending order the first chunk
            // reads 120–71.
            val endExclusive = (index + chunkSize).coerceAtMost(episodeCount)
            val startNumber = episodeNumbers[index]
            val endNumber = episodeNumbers[endExclusive - 1]
            chunks += EpisodeRangeChunk(
                chunkIndex,
                startNumber,
                endNumber,
                index,
                endExclusive,
                "${startNumber}\u2013${endNumber}"
            )
            index = endExclusive
            chunkIndex += 1
        }
        return chunks
    }

    /**
     * Slices a list of episode display items by the currently
     * selected range chunk. Returns the full list when no chunks
     * exist (i.e. the season fits into a single window); an
     * out-of-range selectedChunkIndex falls back to the first chunk.
     */
    fun sliceByChunk(
        items: List<EpisodeDisplayItem>,
        chunks: List<EpisodeRangeChunk>,
        selectedChunkIndex: Int
    ): List<EpisodeDisplayItem> {
        if (chunks.isEmpty()) return items
        val chunk = chunks.getOrNull(selectedChunkIndex) ?: chunks.first()
        // Offsets are list positions, not episode numbers. Both bounds are clamped so a shorter or
        // filtered list never makes subList throw, and from never exceeds to.
        val from = chunk.startOffset.coerceIn(0, items.size)
        val to = chunk.endExclusiveOffset.coerceIn(from, items.size)
        return items.subList(from, to)
    }

    /**
     * Attaches per-episode watch progress to every episode in a
     * season. An episode counts as watched when its history says so
     * or its progress reaches 92%.
     */
    fun attachWatchProgress(
        episodes: List<UnifiedEpisode>,
        watchHistoryForMedia: List<GuestHistoryItemDto>
    ): List<EpisodeDisplayItem> {
        // If the history has duplicates for the same season/episode, associateBy keeps the last
        // one.
        val byKey = watchHistoryForMedia.associateBy { it.seasonNumber to it.episodeNumber }
        return episodes.map { episode ->
            val record = byKey[episode.seasonNumber to episode.episodeNumber]
            val progressFraction = if (record != null) {
                SeemaDateUtils.computeProgressFraction(record.positionMs, record.durationMs)
            } else 0f
            // Watched items are shown at full progress even if the stored position is lower.
            val isWatched = (record?.isWatched == true) || progressFraction >= 0.92f
            EpisodeDisplayItem(
                episode,
                record,
                isWatched,
                if (isWatched) 1f else progressFraction
            )
        }
    }

    /**
     * Filters episodes by audio hint. Episodes with no source for
     * the requested filter are dropped; [EpisodeAudioFilter.ALL]
     * is a no-op.
     */
    fun filterByAudio(
        items: List<EpisodeDisplayItem>,
        filter: EpisodeAudioFilter
    ): List<EpisodeDisplayItem> {
        if (filter == EpisodeAudioFilter.ALL) return items
        val target = when (filter) {
            EpisodeAudioFilter.SUBBED -> AudioHint.SUBBED
            EpisodeAudioFilter.DUBBED -> AudioHint.DUBBED
            // This branch is unreachable after the early return, but the when must cover every
            // case to be exhaustive.
            EpisodeAudioFilter.ALL -> return items
        }
        return items.filter { item ->
            item.episode.sources.any { it.audioHint == target }
        }
    }

    /**
     * Sorts episodes by [sortMode]. UNWATCHED_FIRST pushes any
     * unwatched episodes to the top (preserving in-season
     * ordering); AIR_DATE_* uses [SeemaDateUtils.parseDateOnlyUtcEpochMs]
     * so unknown dates always sink to the end.
     */
    fun sortEpisodes(
        items: List<EpisodeDisplayItem>,
        sortMode: EpisodeSortMode,
        isArabic: Boolean = false
    ): List<EpisodeDisplayItem> = when (sortMode) {
        EpisodeSortMode.EPISODE_ASC -> items.sortedWith(
            compareBy({ it.episode.seasonNumber }, { it.episode.episodeNumber })
        )
        EpisodeSortMode.EPISODE_DESC -> items.sortedWith(
            compareByDescending<EpisodeDisplayItem> { it.episode.seasonNumber }
                .thenByDescending { it.episode.episodeNumber }
        )
        EpisodeSortMode.AIR_DATE_NEWEST -> items.sortedWith(Comparator { a, b ->
            val aMs = SeemaDateUtils.parseDateOnlyUtcEpochMs(a.episode.airDate)
            val bMs = SeemaDateUtils.parseDateOnlyUtcEpochMs(b.episode.airDate)
            when {
                // Undated items sort last in both date orders. Ties, and undated pairs, fall back
                // to episode number only, not season.
                aMs == null && bMs == null -> a.episode.episodeNumber.compareTo(b.episode.episodeNumber)
                aMs == null -> 1
                bMs == null -> -1
                aMs == bMs -> a.episode.episodeNumber.compareTo(b.episode.episodeNumber)
                else -> bMs.compareTo(aMs)
            }
        })
        EpisodeSortMode.AIR_DATE_OLDEST -> items.sortedWith(Comparator { a, b ->
            val aMs = SeemaDateUtils.parseDateOnlyUtcEpochMs(a.episode.airDate)
            val bMs = SeemaDateUtils.parseDateOnlyUtcEpochMs(b.episode.airDate)
            when {
                aMs == null && bMs == null -> a.episode.episodeNumber.compareTo(b.episode.episodeNumber)
                aMs == null -> 1
                bMs == null -> -1
                aMs == bMs -> a.episode.episodeNumber.compareTo(b.episode.episodeNumber)
                else -> aMs.compareTo(bMs)
            }
        })
        EpisodeSortMode.UNWATCHED_FIRST -> items.sortedWith(
            compareBy<EpisodeDisplayItem> { it.isWatched }
                .thenBy { it.episode.seasonNumber }
                .thenBy { it.episode.episodeNumber }
        )
        EpisodeSortMode.TITLE_ASC -> items.sortedWith(
            compareBy<EpisodeDisplayItem> { resolveEpisodeTitle(it.episode, isArabic).lowercase() }
                .thenBy { it.episode.seasonNumber }
                .thenBy { it.episode.episodeNumber }
        )
    }

    /**
     * Resolves the display title for an episode based on the user's
     * display language. Returns a fallback like "E01" when
     * neither title source is populated.
     */
    fun resolveEpisodeTitle(episode: UnifiedEpisode, isArabic: Boolean): String {
        // A title that is present but blank does not fall back to the other language. It falls
        // through to the E-number fallback.
        val preferred = if (isArabic) episode.titleAr ?: episode.titleEn else episode.titleEn ?: episode.titleAr
        val trimmed = preferred?.trim()
        if (!trimmed.isNullOrEmpty()) return trimmed
        // Locale.US keeps ASCII digits. Episode 7 gives "E07" and episode 123 gives "E123".
        return String.format(Locale.US, "E%02d", episode.episodeNumber)
    }

    /**
     * Computes the next-episode countdown for a series.
     *
     * Strategy:
     * 1. If [nextAiringEpochMs] is on or after today's UTC midnight,
     *    it is the initial candidate.
     * 2. A [nextEpisodeToAir] whose airDate is on or after today's UTC
     *    midnight replaces that candidate.
     * 3. Any episode whose `airDate` is on or after today's UTC
     *    midnight and earlier than the current candidate wins.
     *    Unknown dates are ignored.
     * 4. Without a candidate, an ongoing series (see [isOngoingSeries])
     *    gets a "returning series" placeholder carrying whatever
     *    [nextEpisodeToAir] knows.
     * 5. Returns null otherwise.
     *
     * @param nowMs Test-injectable timestamp; defaults to real now.
     */
    fun computeNextEpisodeCountdown(
        episodes: List<UnifiedEpisode>,
        nextAiringEpochMs: Long? = null,
        nextEpisodeToAir: ProviderNextEpisode? = null,
        seriesStatus: String? = null,
        inProduction: Boolean = false,
        nowMs: Long = System.currentTimeMillis()
    ): NextEpisodeCountdown? {
        // This truncates to the start of the UTC day. For example, 90,000,000 ms becomes
        // 86,400,000 ms.
        val todayUtcMidnight = (nowMs / 86_400_000L) * 86_400_000L

        var bestMs: Long? = null
        var bestSeason: Int? = null
        var bestEpNumber: Int? = null
        var bestAirDate: String? = null
        var bestNameAr: String? = null
        var bestNameEn: String? = null

        // This bare timestamp carries no season, episode or names. If it stays the winner, those
        // fields are null in the result.
        if (nextAiringEpochMs != null && nextAiringEpochMs >= todayUtcMidnight) {
            bestMs = nextAiringEpochMs
        }

        // The provider's `next_episode_to_air`, when it has a date that
        // isn't in the past, replaces the current candidate.
        if (nextEpisodeToAir != null) {
            val candidateMs = SeemaDateUtils.parseDateOnlyUtcEpochMs(nextEpisodeToAir.airDate)
            // This replaces nextAiringEpochMs even when it is later, because only this source
            // carries season, episode and names.
            if (candidateMs != null && candidateMs >= todayUtcMidnight) {
                bestMs = candidateMs
                bestSeason = nextEpisodeToAir.seasonNumber
                bestEpNumber = nextEpisodeToAir.episodeNumber
                bestAirDate = nextEpisodeToAir.airDate
                bestNameAr = nextEpisodeToAir.nameAr
                bestNameEn = nextEpisodeToAir.nameEn
            }
        }

        for (episode in episodes) {
            val ms = SeemaDateUtils.parseDateOnlyUtcEpochMs(episode.airDate) ?: continue
            if (ms < todayUtcMidnight) continue
            // Strict less-than means a same-day episode does not displace the provider's next
            // episode. It only wins when strictly earlier.
            if (bestMs == null || ms < bestMs) {
                bestMs = ms
                bestSeason = episode.seasonNumber
                bestEpNumber = episode.episodeNumber
                bestAirDate = episode.airDate
                bestNameAr = episode.titleAr
                bestNameEn = episode.titleEn
            }
        }

        val resolved = bestMs

        return if (resolved != null) {
            // Worked example: now is 10:00 UTC and the episode airs tomorrow (date-only, so
            // 00:00). Then diffMs is 14 h, daysUntil is 0 and hoursUntil is 14, while rawDaysUntil
            // is 1, so isTomorrow is true. The day flags count calendar days, but daysUntil counts
            // whole 24 h spans.
            val targetDayStartMs = (resolved / 86_400_000L) * 86_400_000L
            val rawDaysUntil = ((targetDayStartMs - todayUtcMidnight) / 86_400_000L)
            // A date-only candidate for today is midnight, which is already past, so diffMs clamps
            // to 0. That gives 0 days and 0 hours with isToday true.
            val diffMs = (resolved - nowMs).coerceAtLeast(0L)
            val rawHours = diffMs / 3_600_000L
            val daysUntil = rawHours / 24L
            // Less than an hour to go still reads as one hour.
            val hoursUntil = if (daysUntil == 0L && rawHours == 0L && diffMs > 0L) 1L else rawHours % 24L
            val isTomorrow = rawDaysUntil == 1L
            val isToday = rawDaysUntil == 0L
            NextEpisodeCountdown(
                bestSeason,
                bestEpNumber,
                bestAirDate,
                bestNameAr,
                bestNameEn,
                resolved,
                daysUntil,
                hoursUntil,
                isToday,
                isTomorrow,
                false
            )
        } else if (isOngoingSeries(seriesStatus, inProduction)) {
            // Placeholder: targetMs, days and hours are all 0 and airDate is null. Only the final
            // flag marks it as a returning series with no known date.
            NextEpisodeCountdown(
                nextEpisodeToAir?.seasonNumber,
                nextEpisodeToAir?.episodeNumber,
                null,
                nextEpisodeToAir?.nameAr,
                nextEpisodeToAir?.nameEn,
                0L,
                0L,
                0L,
                false,
                false,
                true
            )
        } else null
    }

    /**
     * Heuristically determines whether a series is still releasing
     * episodes. The status strings "Returning Series", "In Production",
     * "Planned" and "Ongoing" (case-insensitive) count as ongoing, so
     * the "returning series" badge shows even when no specific airDate
     * can be resolved.
     */
    fun isOngoingSeries(seriesStatus: String?, inProduction: Boolean): Boolean {
        if (inProduction) return true
        // Locale.US keeps the match independent of the device locale; under a Turkish locale, "IN
        // PRODUCTION" would not lowercase to "in production".
        val normalized = seriesStatus?.trim()?.lowercase(Locale.US) ?: return false
        return normalized == "returning series" ||
            normalized == "in production" ||
            normalized == "ongoing" ||
            normalized == "planned"
    }

    /**
     * Computes the resume position for a movie / live item that's
     * been partially watched.
     */
    fun resolveMovieWatchProgress(watchHistoryForMedia: List<GuestHistoryItemDto>): MovieWatchProgress? {
        // With equal updatedAt values, maxByOrNull keeps the first record in the list.
        val latest = watchHistoryForMedia
            .filter { it.positionMs > 0L || it.isWatched }
            .maxByOrNull { it.updatedAt }
            ?: return null
        val progressFraction = SeemaDateUtils.computeProgressFraction(latest.positionMs, latest.durationMs)
        val isWatched = latest.isWatched || progressFraction >= 0.92f
        val effectiveFraction = if (isWatched) 1f else progressFraction
        // Progress of at most 0.5% and under five seconds is not
        // worth resuming.
        if (!isWatched && effectiveFraction <= 0.005f && latest.positionMs < 5_000L) return null
        return MovieWatchProgress(
            latest.positionMs,
            latest.durationMs,
            effectiveFraction,
            if (isWatched) 0 else SeemaDateUtils.computeRemainingMinutes(
                latest.positionMs,
                latest.durationMs
            ),
            isWatched
        )
    }

    /**
     * Summarizes a season's watch state for chip overlays.
     */
    fun computeSeasonWatchSummary(episodes: List<EpisodeDisplayItem>): SeasonWatchSummary? {
        if (episodes.isEmpty()) return null
        val watched = episodes.count { it.isWatched }
        // The in-progress cutoff is 1%, so tiny positions are not counted. If nothing is watched
        // or in progress, the result is null, so no chip is shown.
        val inProgress = episodes.count { !it.isWatched && it.progressFraction > 0.01f }
        if (watched == 0 && inProgress == 0) return null
        val total = episodes.size
        // Example: 4 episodes with 2 watched and one at 0.5 gives (2 + 0.5) / 4 = 0.625.
        val fraction = episodes.sumOf { if (it.isWatched) 1.0 else it.progressFraction.toDouble() } / total
        return SeasonWatchSummary(
            watched,
            inProgress,
            total,
            fraction.toFloat().coerceIn(0f, 1f)
        )
    }

    /**
     * Resolves the Resume target for a series or movie.
     *
     * Series:
     *  1. Most recent in-progress (`positionMs > 0 && !isWatched`).
     *  2. Otherwise the next unwatched episode after the last watched
     *     one, or else the first unwatched episode.
     *  3. Otherwise the very first episode.
     *
     * Movie, live, or no episodes:
     *  Returns the same shape but with null season/episode and
     *  `hasProgress` describing whether resume even applies.
     */
    fun resolveResumeTarget(
        episodes: List<UnifiedEpisode>,
        watchHistoryForMedia: List<GuestHistoryItemDto>,
        mediaType: SeemaMediaType
    ): ResumeTarget {
        // For these types, hasProgress is true only for an unfinished record with a positive
        // position. Season, episode and the episode itself are null.
        if (mediaType == SeemaMediaType.MOVIE || mediaType == SeemaMediaType.LIVE || episodes.isEmpty()) {
            val movie = watchHistoryForMedia
                .filter { !it.isWatched && it.positionMs > 0L }
                .maxByOrNull { it.updatedAt }
            return ResumeTarget(null, null, null, movie != null)
        }
        // Specials (season 0) sort after all regular seasons.
        val sorted = episodes.sortedWith(
            compareBy<UnifiedEpisode> { if (it.seasonNumber == 0) Int.MAX_VALUE else it.seasonNumber }
                .thenBy { it.episodeNumber }
        )
        val episodeByKey = sorted.associateBy { it.seasonNumber to it.episodeNumber }

        val inProgress = watchHistoryForMedia
            .filter { !it.isWatched && it.positionMs > 0L }
            .sortedByDescending { it.updatedAt }
            .firstNotNullOfOrNull { record -> episodeByKey[record.seasonNumber to record.episodeNumber] }
        if (inProgress != null) {
            return ResumeTarget(
                inProgress.seasonNumber,
                inProgress.episodeNumber,
                inProgress,
                true
            )
        }

        // Only records flagged isWatched count here. An episode that reached 92% progress without
        // the flag is still treated as unwatched.
        val completedKeys = watchHistoryForMedia
            .filter { it.isWatched }
            .map { it.seasonNumber to it.episodeNumber }
            .toHashSet()
        if (completedKeys.isNotEmpty()) {
            // Find the next unwatched episode after the last watched
            // position in the sorted list.
            var lastWatchedIndex = -1
            // The last watched position is taken in season/episode order, not by updatedAt.
            for (index in sorted.indices) {
                val ep = sorted[index]
                if (completedKeys.contains(ep.seasonNumber to ep.episodeNumber)) {
                    lastWatchedIndex = index
                }
            }
            for (index in (lastWatchedIndex + 1).coerceAtLeast(0) until sorted.size) {
                val ep = sorted[index]
                if (!completedKeys.contains(ep.seasonNumber to ep.episodeNumber)) {
                    return ResumeTarget(
                        ep.seasonNumber,
                        ep.episodeNumber,
                        ep,
                        true
                    )
                }
            }
            // Nothing unwatched after the last watched episode — wrap
            // back to the first unwatched one.
            val firstUnwatched = sorted.firstNotNullOfOrNull { ep ->
                if (!completedKeys.contains(ep.seasonNumber to ep.episodeNumber)) ep else null
            }
            if (firstUnwatched != null) {
                return ResumeTarget(
                    firstUnwatched.seasonNumber,
                    firstUnwatched.episodeNumber,
                    firstUnwatched,
                    true
                )
            }
        }
        // sorted cannot be empty here because of the early return. hasProgress is false both when
        // there is no history and when every episode is completed.
        val first = sorted.first()
        return ResumeTarget(
            first.seasonNumber,
            first.episodeNumber,
            first,
            false
        )
    }

    /**
     * Returns a default season selection given a list of available
     * seasons: the preferred season, else the resume season, else
     * the first positive season, else the first season.
     */
    fun pickDefaultSeason(seasons: List<Int>, preferredSeason: Int? = null, resumeSeason: Int? = null): Int? {
        if (seasons.isEmpty()) return null
        // A preferred season takes precedence over the resume season. Each is used only if it is
        // in the list.
        if (preferredSeason != null && seasons.contains(preferredSeason)) return preferredSeason
        if (resumeSeason != null && seasons.contains(resumeSeason)) return resumeSeason
        // Season 0 is chosen only when no positive season exists.
        return seasons.firstOrNull { it > 0 } ?: seasons.first()
    }

    /**
     * Builds a [ProviderEpisodeRef] that picks the highest-priority
     * source matching the active audio filter.
     */
    fun buildEpisodeRef(
        card: UnifiedMediaCard,
        episode: UnifiedEpisode?,
        audioFilter: EpisodeAudioFilter = EpisodeAudioFilter.ALL
    ): ProviderEpisodeRef {
        val targetHint = when (audioFilter) {
            EpisodeAudioFilter.SUBBED -> AudioHint.SUBBED
            EpisodeAudioFilter.DUBBED -> AudioHint.DUBBED
            EpisodeAudioFilter.ALL -> null
        }
        val chosenSource = episode?.sources
            ?.let { sources ->
                if (targetHint != null) {
                    // If no source matches the requested audio, the highest-priority source of any
                    // audio is used.
                    sources.filter { it.audioHint == targetHint }.maxByOrNull { it.priorityWeight }
                        ?: sources.maxByOrNull { it.priorityWeight }
                } else sources.maxByOrNull { it.priorityWeight }
            }
        val primaryBinding = card.sourceBindings.firstOrNull()
        // Fallback order: chosen source URL, then the binding's playable URL, then its external
        // URL. The result is an empty string, never null, when none exist.
        val externalUrl = chosenSource?.externalUrl?.takeIf { it.isNotBlank() }
            ?: primaryBinding?.playableUrl?.takeIf { it.isNotBlank() }
            ?: primaryBinding?.externalUrl.orEmpty().ifEmpty { "" }
        // This can still be null when the card has no IMDb or TMDB id. TMDB ids get a "tmdb:"
        // prefix.
        val externalId = chosenSource?.externalId
            ?: primaryBinding?.externalId
            ?: card.imdbId
            ?: card.tmdbId?.let { "tmdb:$it" }

        // Per-source external URL lookup, indexed by both `sourceId`
        // and `sourceKey`. Episode sources (matching audio first, then
        // by priority) are used when the episode has any; otherwise
        // every card-level source binding contributes its resolved URL.
        // The first URL recorded for a key wins.
        val perSourceExternalUrls: Map<String, String> = run {
            val out = LinkedHashMap<String, String>()
            if (episode != null && episode.sources.isNotEmpty()) {
                val ordered = episode.sources.sortedWith(
                    compareByDescending<UnifiedEpisodeSourceRef> {
                        // Descending on a Boolean puts matching-audio sources before the rest.
                        targetHint != null && it.audioHint == targetHint
                    }.thenByDescending { it.priorityWeight }
                )
                for (source in ordered) {
                    val url = source.externalUrl.trim()
                    if (url.isEmpty()) continue
                    // putIfAbsent keeps the first and therefore highest-ranked URL for each
                    // sourceId and sourceKey. One source can fill both keys.
                    source.sourceId?.takeIf { it.isNotBlank() }?.let { out.putIfAbsent(it, url) }
                    if (source.sourceKey.isNotBlank()) out.putIfAbsent(source.sourceKey, url)
                }
            } else {
                for (binding in card.sourceBindings) {
                    // A binding's playable URL is preferred over its external URL. Blank results
                    // are skipped.
                    val url = (binding.playableUrl?.takeIf { it.isNotBlank() } ?: binding.externalUrl).trim()
                    if (url.isEmpty()) continue
                    binding.sourceId?.takeIf { it.isNotBlank() }?.let { out.putIfAbsent(it, url) }
                    if (binding.sourceKey.isNotBlank()) out.putIfAbsent(binding.sourceKey, url)
                }
            }
            out
        }

        return ProviderEpisodeRef(
            card.canonicalId,
            card.mediaType,
            externalUrl,
            externalId,
            episode?.seasonNumber,
            episode?.episodeNumber,
            perSourceExternalUrls
        )
    }
}
