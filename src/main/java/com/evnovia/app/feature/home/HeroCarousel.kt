/*
 * Shows a swipeable banner of featured titles, or a welcome card with sign-in and refresh actions
 * when the list is empty. One pager state drives everything: the auto-advance effect, each page's
 * parallax and focus target, and the dot indicators below the pager. A focus flag is set by the
 * outer column and read by the effect, which pauses paging on TV while the hero holds focus. Each
 * page looks up its title in the library map to decide the bookmark style. User actions are passed
 * back through callbacks instead of being handled here.
 */
package com.evnovia.app.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.evnovia.app.core.auth.GuestLibraryItemDto
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaMotion
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.applyHttpHeaders
import com.evnovia.app.feature.components.mediaTypeDisplayLabel
import com.evnovia.app.feature.components.startEdgeRailBridge
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun HeroCarousel(
    items: List<HeroCarouselItem>,
    libraryByCanonicalId: Map<String, GuestLibraryItemDto>,
    authState: SeemaAuthState,
    isVip: Boolean,
    firstFocusRequester: FocusRequester,
    onReturnToRail: () -> Unit,
    onWatchNow: (HeroCarouselItem) -> Unit,
    onOpenDetails: (HeroCarouselItem) -> Unit,
    onToggleBookmark: (UnifiedMediaCard) -> Unit,
    onOpenAuth: () -> Unit,
    onRefreshConfig: () -> Unit,
) {
    // With no items there is no pager to build, so the welcome card is shown instead and the
    // function returns before any pager state is remembered.
    if (items.isEmpty()) {
        SeemaWelcomeHeroFallback(
            authState = authState,
            isVip = isVip,
            firstFocusRequester = firstFocusRequester,
            onReturnToRail = onReturnToRail,
            onOpenAuth = onOpenAuth,
            onRefreshConfig = onRefreshConfig,
        )
        return
    }
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val motion = LocalSeemaMotion.current
    val device = LocalSeemaDevice.current
    val context = LocalContext.current
    // Choosing the language once here lets every page pick its Arabic or English title and
    // subtitle with a simple flag.
    val isArabic = strings.language == SeemaLanguage.AR
    // The page count is passed as a lambda, so a later change in list size updates the count
    // without replacing the pager state or losing the current page.
    val pagerState = rememberPagerState { items.size }
    // This is true only while a touch drag is moving the pager. It is one of the effect's keys, so
    // starting or ending a drag restarts the timer.
    val isUserDragging by pagerState.interactionSource.collectIsDraggedAsState()
    // Set by the outer column's focus listener and read only by the auto-advance effect. On TV,
    // focus inside the hero stops automatic paging.
    var isHeroFocused by remember { mutableStateOf(false) }
    // Click handlers cannot suspend, so the dot indicators start their animated scrolls in this
    // scope. The scope is cancelled when the carousel leaves composition.
    val pagerScope = rememberCoroutineScope()

    // Auto-advance every 7 seconds. Paused while the pager is being dragged
    // or, on TV, while focus is inside the hero.
    LaunchedEffect(items.size, motion.enabled, isUserDragging, device.isTv, isHeroFocused) {
        // Returning early ends this run of the effect without looping. A single item, motion
        // turned off, or an active drag therefore means no automatic paging until one of the keys
        // changes.
        if (items.size <= 1 || !motion.enabled || isUserDragging) return@LaunchedEffect
        // On TV a page change while the user is on Watch or Details would move the content under
        // the focused button, so paging waits until focus leaves the hero.
        if (device.isTv && isHeroFocused) return@LaunchedEffect
        // Each change of key cancels this loop and starts a new one, so after a drag or a focus
        // change the next advance comes a full seven seconds later.
        while (true) {
            delay(7_000L)
            // The modulo wraps the last page back to the first. With three items, page 2 goes to
            // (2 + 1) % 3 = 0.
            val next = (pagerState.currentPage + 1) % items.size
            pagerState.animateScrollToPage(next)
        }
    }

    // hasFocus is true while any descendant holds focus, so the pager buttons and the dots all
    // count as the hero being focused.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { isHeroFocused = it.hasFocus },
    ) {
        // The pager may compose pages next to the visible one, so the code in this lambda runs for
        // those pages too, not just the current one.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(if (device.isTv) 320.dp else 252.dp),
        ) { page ->
            val item = items[page]
            val title = if (isArabic) item.titleAr else item.titleEn
            val subtitle = if (isArabic) item.subtitleAr else item.subtitleEn
            // Signed distance of this page from the settled position. With currentPage 1, page 2
            // and a fraction of 0.3, the offset is 1 - 2 + 0.3 = -0.7.
            val pageOffset =
                (pagerState.currentPage - page + pagerState.currentPageOffsetFraction)
            // Null when the item has neither a card nor a usable canonical id. In that case the
            // bookmark button below is left out.
            val bookmarkCard = item.toBookmarkCard()
            // An item without a canonical id never matches the library, so it shows as not
            // bookmarked.
            val libraryItem = item.canonicalId?.let(libraryByCanonicalId::get)
            // A title counts as bookmarked when it is a favourite or when its library watch type
            // is anything other than "none". An item missing from the library counts as not
            // bookmarked.
            val isBookmarked = libraryItem?.isFavorite == true ||
                (libraryItem != null && libraryItem.watchType != "none")

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(shapes.cardShape)
                    .background(colors.elevated)
                    .border(1.dp, colors.border, shapes.cardShape),
            ) {
                // The backdrop is used first and the card's poster second, and blank strings count
                // as missing. With neither, the page shows only the gradient and the text.
                val artworkUrl = item.backdropUrl?.takeIf { it.isNotBlank() }
                    ?: item.card?.posterUrl?.takeIf { it.isNotBlank() }
                if (!artworkUrl.isNullOrBlank()) {
                    // Headers always come from the card's poster headers, even when the backdrop
                    // URL is the one loaded. They are empty when there is no card.
                    val heroHeaders = item.card?.posterHeaders.orEmpty()
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(artworkUrl)
                            .applyHttpHeaders(heroHeaders)
                            .crossfade(motion.enabled)
                            .build(),
                        contentDescription = title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // With motion off the image keeps its identity transform: no
                                // parallax and no zoom.
                                if (motion.enabled) {
                                    // translationX is in pixels, so the -0.7 offset from the
                                    // example above moves the image -0.7 × 48 = -33.6 px, against
                                    // the page's own movement.
                                    translationX = pageOffset * 48f
                                    // A fixed zoom of 1.06, the same on every page and at every
                                    // offset.
                                    val scale = 1f + 0.06f
                                    scaleX = scale
                                    scaleY = scale
                                }
                            },
                    )
                }
                // The scrim runs from 14% to 94% opacity toward the bottom, where the text column
                // sits, so the text stays readable over bright artwork.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                0f to colors.canvas.copy(alpha = 0.14f),
                                0.45f to colors.canvas.copy(alpha = 0.45f),
                                1f to colors.canvas.copy(alpha = 0.94f),
                            ),
                        ),
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth(if (device.isTv) 0.78f else 1f)
                        .padding(if (device.isTv) 24.dp else 18.dp),
                ) {
                    // Rating + meta
                    if (item.rating != null || item.releaseYear != null || item.mediaType != null) {
                        // The row is emitted when any of the three fields is present. A rating of
                        // zero or less is dropped below, so the row can still end up holding only
                        // the year and type, or nothing at all.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            item.rating?.takeIf { it > 0 }?.let { r ->
                                Row(
                                    modifier = Modifier
                                        .clip(shapes.pillShape)
                                        .background(colors.surface.copy(alpha = 0.85f))
                                        .padding(horizontal = 8.dp, vertical = 3.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                                ) {
                                    Icon(
                                        Icons.Rounded.Star,
                                        contentDescription = null,
                                        tint = colors.secondary,
                                        modifier = Modifier.size(13.dp),
                                    )
                                    Text(
                                        isolateLtr(String.format(Locale.US, "%.1f", r)),
                                        style = MaterialTheme.typography.labelSmall.tabularNums(),
                                        color = colors.textPrimary,
                                    )
                                }
                            }
                            item.releaseYear?.let {
                                Text(
                                    isolateLtr(it.toString()),
                                    style = MaterialTheme.typography.labelMedium.tabularNums(),
                                    color = colors.textSecondary,
                                )
                            }
                            item.mediaType?.let { raw ->
                                Box(
                                    modifier = Modifier
                                        .clip(shapes.pillShape)
                                        .background(colors.elevated.copy(alpha = 0.85f))
                                        .border(0.5.dp, colors.border, shapes.pillShape)
                                        .padding(horizontal = 8.dp, vertical = 2.dp),
                                ) {
                                    Text(
                                        mediaTypeDisplayLabel(raw, strings),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = colors.textPrimary,
                                    )
                                }
                            }
                        }
                    }
                    // The title is capped at two lines with an ellipsis, so long titles do not
                    // push the buttons out of the fixed-height page.
                    Text(
                        title,
                        style = if (device.isTv) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.headlineMedium,
                        color = colors.textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A null or blank subtitle is skipped entirely, so it leaves no empty gap
                    // between the title and the buttons.
                    if (!subtitle.isNullOrBlank()) {
                        Text(
                            subtitle,
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.textSecondary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val btnShape = shapes.buttonShape
                        // The focus requester goes only to the play button of the current page, so
                        // it targets the visible page even when neighbouring pages are also
                        // composed.
                        Box(
                            modifier = Modifier
                                .then(
                                    if (page == pagerState.currentPage) {
                                        Modifier.focusRequester(firstFocusRequester)
                                    } else {
                                        Modifier
                                    },
                                )
                                .startEdgeRailBridge(
                                    true,
                                    isRtl = strings.language.isRtl,
                                    onReturnToRail = onReturnToRail,
                                )
                                .seemaFocusable(shape = btnShape) { onWatchNow(item) }
                                .clip(shapes.buttonShape)
                                .background(colors.accent)
                                .padding(horizontal = 18.dp, vertical = 10.dp),
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Icon(
                                    Icons.Rounded.PlayArrow,
                                    contentDescription = null,
                                    tint = colors.onAccent,
                                    modifier = Modifier.size(18.dp),
                                )
                                Text(
                                    strings.heroPlayAction,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = colors.onAccent,
                                )
                            }
                        }
                        // Opens details for the item and sits on a semi-opaque surface, so it
                        // reads as the secondary action next to the accent Play button.
                        Box(
                            modifier = Modifier
                                .seemaFocusable(shape = btnShape) { onOpenDetails(item) }
                                .clip(shapes.buttonShape)
                                .background(colors.surface.copy(alpha = 0.86f))
                                .border(1.dp, colors.border, shapes.buttonShape)
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Icon(
                                    Icons.Rounded.Info,
                                    contentDescription = null,
                                    tint = colors.textPrimary,
                                    modifier = Modifier.size(17.dp),
                                )
                                Text(
                                    strings.heroDetailsAction,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = colors.textPrimary,
                                )
                            }
                        }
                        // The bookmark button appears only when a card can be built. It passes
                        // that card, not the hero item, to onToggleBookmark.
                        if (bookmarkCard != null) {
                            Box(
                                modifier = Modifier
                                    .seemaFocusable(shape = btnShape) {
                                        onToggleBookmark(bookmarkCard)
                                    }
                                    .clip(shapes.buttonShape)
                                    .background(
                                        if (isBookmarked) colors.secondary.copy(alpha = 0.2f)
                                        else colors.surface.copy(alpha = 0.86f),
                                    )
                                    .border(
                                        1.dp,
                                        if (isBookmarked) colors.secondary else colors.border,
                                        shapes.buttonShape,
                                    )
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                            ) {
                                Icon(
                                    if (isBookmarked) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder,
                                    contentDescription = if (isBookmarked) {
                                        strings.bookmarkedAction
                                    } else {
                                        strings.bookmarkAction
                                    },
                                    tint = if (isBookmarked) colors.secondary else colors.textPrimary,
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
        // One page needs no position indicator, so the dots appear only for two or more items.
        if (items.size > 1) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One dot per page. The active dot stretches to 22dp against 8dp for the others,
                // and it updates as currentPage changes.
                repeat(items.size) { idx ->
                    val active = idx == pagerState.currentPage
                    val dotShape = shapes.pillShape
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 4.dp, vertical = 0.dp)
                            .seemaFocusable(
                                shape = dotShape,
                                focusScale = 1.1f,
                            ) { pagerScope.launch { pagerState.animateScrollToPage(idx) } }
                            .width(if (active) 22.dp else 8.dp)
                            .height(8.dp)
                            .clip(dotShape)
                            .background(if (active) colors.accent else colors.border),
                    )
                }
            }
        }
    }
}

// Small state helpers for the carousel's drag and focus flags, a page-scroll launcher, and a
// converter from a hero item to a bookmark card.

private fun heroCarouselIsDragged(isDragged: State<Boolean>): Boolean = isDragged.value

private fun heroCarouselIsHeroFocused(isHeroFocused: MutableState<Boolean>): Boolean {
    return isHeroFocused.value
}

private fun heroCarouselSetHeroFocused(isHeroFocused: MutableState<Boolean>, focused: Boolean) {
    isHeroFocused.value = focused
}

/**
 * Starts the animated scroll in the given scope and returns at once. The animation stops if that
 * scope is cancelled.
 */
private fun launchHeroPageScroll(
    scope: CoroutineScope,
    pagerState: PagerState,
    idx: Int,
) {
    scope.launch {
        pagerState.animateScrollToPage(idx)
    }
}

// Uses the item's own card when present; otherwise builds a minimal card from the hero fields,
// provided a non-blank canonical id exists.
private fun HeroCarouselItem.toBookmarkCard(): UnifiedMediaCard? = when {
    // An existing card is always used, even when the canonical id is null or blank.
    card != null -> card
    // A blank canonical id gives null rather than a card that could not be matched in the library.
    canonicalId != null && canonicalId.isNotBlank() -> UnifiedMediaCard(
        canonicalId = canonicalId,
        mediaType = mediaType ?: SeemaMediaType.MOVIE,
        titleAr = titleAr,
        titleEn = titleEn,
        displayTitleAr = titleAr,
        displayTitleEn = titleEn,
        overviewAr = subtitleAr,
        overviewEn = subtitleEn,
        backdropUrl = backdropUrl,
        posterUrl = backdropUrl,
        releaseYear = releaseYear,
        rating = rating,
    )
    else -> null
}

/**
 * Fallback welcome card with a sign-in action (when not authenticated) and a refresh-config action.
 * The first focusable action takes [firstFocusRequester] and bridges back to the rail.
 */
@Composable
private fun SeemaWelcomeHeroFallback(
    authState: SeemaAuthState,
    isVip: Boolean,
    firstFocusRequester: FocusRequester,
    onReturnToRail: () -> Unit,
    onOpenAuth: () -> Unit,
    onRefreshConfig: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.cardShape)
            .background(Brush.linearGradient(listOf(colors.elevated, colors.surface)))
            .border(1.dp, colors.border, shapes.cardShape)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // VIP users get a different icon and tint. The tagline and text below stay the same
            // for everyone.
            Icon(
                if (isVip) Icons.Rounded.AutoAwesome else Icons.Rounded.CloudDone,
                contentDescription = null,
                tint = if (isVip) colors.secondary else colors.accent,
                modifier = Modifier.size(20.dp),
            )
            Text(strings.brandTagline, color = colors.secondary, style = MaterialTheme.typography.labelLarge)
        }
        Text(strings.heroWelcomeTitle, color = colors.textPrimary, style = MaterialTheme.typography.headlineLarge)
        Text(
            strings.heroWelcomeSubtitle,
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(4.dp))
        // Exactly one button holds firstFocusRequester in each auth state: sign-in when signed
        // out, refresh when authenticated. This keeps the requester from landing on two nodes.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Any state other than Authenticated shows the sign-in button, so it also appears in
            // states between signed out and signed in.
            if (authState !is SeemaAuthState.Authenticated) {
                Box(
                    modifier = Modifier
                        .focusRequester(firstFocusRequester)
                        .startEdgeRailBridge(true, strings.language.isRtl, onReturnToRail)
                        .seemaFocusable(shape = shapes.buttonShape, onClick = onOpenAuth)
                        .clip(shapes.buttonShape)
                        .background(colors.accent)
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                ) {
                    Text(strings.heroSignInCta, color = colors.onAccent, style = MaterialTheme.typography.labelLarge)
                }
            }
            // The refresh button is always shown. It only takes the focus requester and the rail
            // bridge when the sign-in button is absent.
            Box(
                modifier = Modifier
                    .then(if (authState is SeemaAuthState.Authenticated) {
                        Modifier
                            .focusRequester(firstFocusRequester)
                            .startEdgeRailBridge(true, strings.language.isRtl, onReturnToRail)
                    } else {
                        Modifier
                    })
                    .seemaFocusable(shape = shapes.buttonShape, onClick = onRefreshConfig)
                    .clip(shapes.buttonShape)
                    .background(colors.surface)
                    .border(1.dp, colors.border, shapes.buttonShape)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            ) {
                Text(strings.themeRefreshConfig, color = colors.textPrimary, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
