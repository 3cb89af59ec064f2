/*
 * Wraps the feed's hero carousel as one lazy-list item and turns its inputs into the callbacks
 * HeroCarousel expects. invoke reads VIP status from the config, builds two remembered click
 * handlers that map a hero item to a DetailsLaunchTarget, and then passes everything to
 * HeroCarousel.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.evnovia.app.core.auth.GuestLibraryItemDto
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.SeemaBootstrapConfig
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.feature.home.HeroCarousel
import com.evnovia.app.feature.home.HeroCarouselItem

/**
 * Holds the carousel inputs so the body can be run later with only the item scope. Only
 * onOpenDetails is wrapped, and every other callback passes through unchanged.
 */
internal class FeedHeroCarouselSection(val heroItems: List<HeroCarouselItem>, val libraryByCanonicalId: Map<String, GuestLibraryItemDto>, val authState: SeemaAuthState, val config: SeemaBootstrapConfig, val firstFocusRequester: FocusRequester, val onReturnToRail: () -> Unit, val onOpenDetails: (DetailsLaunchTarget) -> Unit, val onToggleBookmark: (UnifiedMediaCard) -> Unit, val onOpenAuth: () -> Unit, val onRefreshAll: () -> Unit) {

    @Composable
    public operator fun invoke(scope: LazyItemScope) {
        val showVipBadges = config.entitlements.isVip;
        // Movies and live channels start streaming directly from the hero's primary action
        val onHeroDetailsAutoStream = remember(onOpenDetails) {
            { item: HeroCarouselItem ->
                val canonicalId = item.canonicalId
                // A hero item with no canonical id is ignored, so clicking it opens nothing.
                if (canonicalId != null) {
                    // autoOpenStreamResolver is true only for MOVIE or LIVE, so a series item gets
                    // false and opens plain details.
                    onOpenDetails(
                        DetailsLaunchTarget(canonicalId = canonicalId, initialCard = item.card, autoOpenStreamResolver = (item.mediaType === SeemaMediaType.MOVIE || item.mediaType === SeemaMediaType.LIVE)),
                    )
                }
            }
        };
        // It is keyed on onOpenDetails like the handler above, so both are rebuilt only when that
        // callback changes.
        val onHeroDetails = remember(onOpenDetails) {
            { item: HeroCarouselItem ->
                val canonicalId = item.canonicalId
                if (canonicalId != null) {
                    onOpenDetails(DetailsLaunchTarget(canonicalId = canonicalId, initialCard = item.card))
                }
            }
        }
        HeroCarousel(heroItems, libraryByCanonicalId, authState, showVipBadges, firstFocusRequester, onReturnToRail, onHeroDetailsAutoStream, onHeroDetails, onToggleBookmark, onOpenAuth, onRefreshAll)
    }
}
