package com.evnovia.app.core.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single Home rail as served in the bootstrap home-sections list.
 */
@Serializable
data class HomeSectionDto(
    val id: String,
    val slug: String,
    @SerialName("title_ar") val titleAr: String,
    @SerialName("title_en") val titleEn: String,
    @SerialName("section_type") val sectionType: String,
    @SerialName("source_weights") val sourceWeights: Map<String, Double> = emptyMap(),
    @SerialName("custom_media_ids") val customMediaIds: List<String> = emptyList(),
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("tv_visible") val tvVisible: Boolean = true,
)
