package com.evnovia.app.feature.home

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaMediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small state helpers for the carousel's drag and focus flags, a page-scroll launcher, and a
// converter from a hero item to a bookmark card.

private fun heroCarouselIsDragged(isDragged: State<Boolean>): Boolean = isDragged.value

private fun heroCarouselIsHeroFocused(isHeroFocused: MutableState<Boolean>): Boolean {
    return isHeroFocused.value
}

private fun heroCarouselSetHeroFocused(isHeroFocused: MutableState<Boolean>, z: Boolean) {
    isHeroFocused.value = z
}

private fun launchHeroPageScroll(
    scope: CoroutineScope,
    pagerState: PagerState,
    idx: Int,
) {
    // animateScrollToPage suspends, so it runs in a launched coroutine, and this returns before
    // the scroll finishes.
    scope.launch {
        pagerState.animateScrollToPage(idx)
    }
}

// Uses the item's own card when present; otherwise builds a minimal card from the hero fields,
// provided a non-blank canonical id exists.
private fun HeroCarouselItem.toBookmarkCard(): UnifiedMediaCard? = when {
    // An attached card takes precedence over every hero field.
    card != null -> card
    // A null or blank id returns null rather than a card without a key; a missing type defaults to
    // MOVIE, and the backdrop doubles as the poster.
    canonicalId != null && canonicalId.isNotBlank() -> UnifiedMediaCard(
        canonicalId = canonicalId,
        type = mediaType ?: SeemaMediaType.MOVIE,
        titleArabic = titleAr,
        titleEnglish = titleEn,
        bestTitleArabic = titleAr,
        bestTitleEnglish = titleEn,
        heroSubtitleArabic = subtitleAr,
        heroSubtitleEnglish = subtitleEn,
        backdropUrl = backdropUrl,
        posterUrl = backdropUrl,
        releaseYear = releaseYear,
        ratingImdb = rating,
    )
    else -> null
}
