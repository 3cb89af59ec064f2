/*
 * Holds the decoded bootstrap payload, with a default for every field so absent keys decode to
 * empty lists, nulls or free entitlements.
 */
package com.evnovia.app.core.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeemaBootstrapConfig(
    val theme: AppThemeSettingsDto? = null,
    val banners: List<HomeBannerDto> = emptyList(),
    val sections: List<HomeSectionDto> = emptyList(),
    val repositories: List<PublicSourceRepositoryDto> = emptyList(),
    val sources: List<PublicManagedSourceDto> = emptyList(),
    @SerialName("ad_settings") val adSettings: AdSettingsDto? = null,
    @SerialName("direct_sponsor_ads") val directSponsorAds: List<DirectSponsorAdDto> = emptyList(),
    val plans: List<SubscriptionPlanDto> = emptyList(),
    @SerialName("latest_build") val latestBuild: SeemaLatestBuildDto? = null,
    val entitlements: SeemaEntitlementsDto = SeemaEntitlementsDto.FREE,
    @SerialName("server_time") val serverTime: String? = null
) {
    /**
     * A null or absent theme yields AppThemeSettingsDto.DEFAULT, so callers never handle a missing
     * theme.
     */
    val resolvedTheme: AppThemeSettingsDto
        get() = theme ?: AppThemeSettingsDto.DEFAULT

    /**
     * Non-TV devices keep every section, while TV keeps only tvVisible ones; the result is
     * ascending by sortOrder, and stable sorting keeps the received order for ties.
     */
    fun visibleSectionsForDevice(isTv: Boolean): List<HomeSectionDto> =
        sections.filter { section -> !isTv || section.tvVisible }.sortedBy { it.sortOrder }

    companion object {
        /**
         * Unlike the no-argument constructor, this fills theme and adSettings with their DEFAULT
         * values instead of null.
         */
        fun default(): SeemaBootstrapConfig = SeemaBootstrapConfig(
            theme = AppThemeSettingsDto.DEFAULT,
            banners = emptyList(),
            sections = emptyList(),
            repositories = emptyList(),
            sources = emptyList(),
            adSettings = AdSettingsDto.DEFAULT,
            directSponsorAds = emptyList(),
            plans = emptyList(),
            latestBuild = null,
            entitlements = SeemaEntitlementsDto.FREE,
            serverTime = null
        )
    }
}
