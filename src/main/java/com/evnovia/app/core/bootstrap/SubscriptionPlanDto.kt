/*
 * Maps one subscription plan from a JSON object with snake_case keys onto Kotlin properties,
 * holding Arabic and English text, prices and plan settings.
 */
package com.evnovia.app.core.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, code, name_ar, name_en, price_egp or duration_days is absent; any other
 * absent key takes its default, so features_json becomes a default-constructed
 * SubscriptionPlanFeaturesDto.
 */
@Serializable
data class SubscriptionPlanDto(
    val id: String,
    val code: String,
    @SerialName("name_ar") val nameAr: String,
    @SerialName("name_en") val nameEn: String,
    @SerialName("description_ar") val descriptionAr: String? = null,
    @SerialName("description_en") val descriptionEn: String? = null,
    @SerialName("price_egp") val priceEgp: Double,
    @SerialName("original_price_egp") val originalPriceEgp: Double? = null,
    @SerialName("price_usd") val priceUsd: Double? = null,
    @SerialName("duration_days") val durationDays: Int,
    @SerialName("features_json") val featuresJson: SubscriptionPlanFeaturesDto =
        SubscriptionPlanFeaturesDto(),
    @SerialName("badge_ar") val badgeAr: String? = null,
    @SerialName("badge_en") val badgeEn: String? = null,
    @SerialName("is_popular") val isPopular: Boolean = false,
    @SerialName("sort_order") val sortOrder: Int = 0,
)
