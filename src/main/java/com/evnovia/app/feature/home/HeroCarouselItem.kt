/*
 * Flat value for one hero carousel entry, carrying Arabic and English titles plus optional
 * artwork, rating, year and type.
 */
package com.evnovia.app.feature.home

import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaMediaType

/**
 * ctaType defaults to "media" with a null ctaValue, and card stays null unless supplied.
 */
data class HeroCarouselItem(
    val id: String,
    val canonicalId: String?,
    val titleAr: String,
    val titleEn: String,
    val subtitleAr: String?,
    val subtitleEn: String?,
    val backdropUrl: String?,
    val rating: Double? = null,
    val releaseYear: Int? = null,
    val mediaType: SeemaMediaType? = null,
    val ctaType: String = "media",
    val ctaValue: String? = null,
    val card: UnifiedMediaCard? = null,
)
