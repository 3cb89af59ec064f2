package com.evnovia.app.core.merge

import com.evnovia.app.core.provider.model.ProviderSourceItem

/**
 * A blank sourceKey falls back to sourceId, so the key is blank only when both are. A blank
 * sourceId becomes null, and the item's mediaType is passed on only as a hint.
 */
fun ProviderSourceItem.toMergeableEntityInput(): MergeableEntityInput = MergeableEntityInput(
    sourceKey = sourceKey.ifBlank { sourceId },
    sourceId = sourceId.takeIf { it.isNotBlank() },
    sourcePriorityWeight = sourcePriorityWeight,
    externalUrl = externalUrl,
    externalId = externalId,
    mediaTypeHint = mediaType,
    title = title,
    titleAr = titleAr,
    titleEn = titleEn,
    altTitles = altTitles,
    overviewAr = overviewAr,
    overviewEn = overviewEn,
    releaseYear = releaseYear,
    tmdbId = tmdbId,
    imdbId = imdbId,
    canonicalPosterUrl = posterUrl,
    backdropUrl = backdropUrl,
    logoUrl = logoUrl,
    trailerUrl = trailerUrl,
    null,
    averageRating = rating,
    genres = genres,
    castNames = cast,
    cumulativeRank = rank,
    quality = quality,
    extraHeaders = extraHeaders,
    originalLanguage = originalLanguage,
    runtimeMinutes = runtimeMinutes,
)
