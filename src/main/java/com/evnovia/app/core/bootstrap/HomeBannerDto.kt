package com.evnovia.app.core.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A Home hero banner from the bootstrap config. Only id is required; blank titles and image are
 * filled from the linked card. starts_at and ends_at bound when the banner is shown.
 */
@Serializable
data class HomeBannerDto(
    val id: String,
    @SerialName("title_ar") val titleAr: String = "",
    @SerialName("title_en") val titleEn: String = "",
    @SerialName("subtitle_ar") val subtitleAr: String? = null,
    @SerialName("subtitle_en") val subtitleEn: String? = null,
    @SerialName("image_url") val imageUrl: String = "",
    @SerialName("canonical_id") val canonicalId: String? = null,
    @SerialName("cta_type") val ctaType: String = "media",
    @SerialName("cta_value") val ctaValue: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
)
