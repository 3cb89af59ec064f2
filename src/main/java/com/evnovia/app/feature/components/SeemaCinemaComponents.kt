/*
 * Compose building blocks for media poster rails: an animated loading placeholder, a skeleton row
 * of poster placeholders, and a focusable poster card, plus helpers for localized labels, image
 * request headers, sharing a deep link and start-edge key handling. SeemaPosterCard reads colors,
 * shapes, strings, motion and device settings from composition locals and builds one modifier
 * chain: width, optional focus requester, optional rail bridge, then seemaFocusable, which reports
 * focus into a FocusMemoryRegistry. Artwork is loaded through Coil with headers filtered by
 * applyHttpHeaders. When motion is disabled, the shimmer becomes a static fill and image crossfade
 * is turned off.
 */
package com.evnovia.app.feature.components

import android.content.Context
import android.content.Intent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaMotion
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.MediaDeepLinkParser
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry
import com.evnovia.app.core.ui.focus.RailBridgeAction
import com.evnovia.app.core.ui.focus.RailNavigationDirection
import com.evnovia.app.core.ui.focus.seemaFocusable
import java.util.Locale

/**
 * Returns the receiver unchanged when disabled. Otherwise it handles keys in the preview phase, so
 * it sees them before handlers further down the chain. Only key-down events for keys that
 * RailNavigationDirection.mapComposeKey recognizes are considered. fromContentStartEdge decides,
 * taking the layout direction into account, whether that direction leaves the content's start
 * edge. Only the ReturnToRail result calls the callback and consumes the event. Every other key
 * falls through with false, so normal focus movement still works.
 */
internal fun Modifier.startEdgeRailBridge(
    enabled: Boolean,
    isRtl: Boolean,
    onReturnToRail: () -> Unit,
): Modifier = if (!enabled) this else this.onPreviewKeyEvent { keyEvent ->
    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    val dir = RailNavigationDirection.mapComposeKey(keyEvent.key) ?: return@onPreviewKeyEvent false
    when (RailNavigationDirection.fromContentStartEdge(dir, isRtl)) {
        RailBridgeAction.ReturnToRail -> {
            onReturnToRail()
            true
        }
        else -> false
    }
}

/**
 * This when is used as an expression over the enum with no else branch, so adding a SeemaMediaType
 * constant stops compilation until it gets a label here. Note that TV maps to the series string.
 */
internal fun mediaTypeDisplayLabel(mediaType: SeemaMediaType, strings: SeemaStrings): String = when (mediaType) {
    SeemaMediaType.MOVIE -> strings.mediaTypeMovie
    SeemaMediaType.TV -> strings.mediaTypeSeries
    SeemaMediaType.ANIME -> strings.mediaTypeAnime
    SeemaMediaType.LIVE -> strings.mediaTypeLive
}

/**
 * Matching is case-insensitive through a ROOT-locale lowercase, so "Plan_To_Watch" hits the
 * plan-to-watch label regardless of device locale. Any unrecognized value, including an empty
 * string, falls back to the generic bookmark action label.
 */
internal fun watchTypeDisplayLabel(watchType: String, strings: SeemaStrings): String = when (watchType.lowercase(Locale.ROOT)) {
    "completed" -> strings.statusCompleted
    "plan_to_watch" -> strings.statusPlanToWatch
    "watching" -> strings.statusWatching
    "on_hold" -> strings.statusOnHold
    "dropped" -> strings.statusDropped
    else -> strings.bookmarkAction
}

/**
 * Only a count of exactly 1 takes the singular unit. Zero, negative and larger counts all use the
 * plural unit; for example, 3 yields the isolated "3", a space, then sourcesCountUnit. The number
 * is wrapped with isolateLtr before the unit is appended.
 */
internal fun formatSourceCountBadge(count: Int, strings: SeemaStrings): String {
    val unit = if (count == 1) strings.singleSourceUnit else strings.sourcesCountUnit
    return "${isolateLtr(count.toString())} $unit"
}

/**
 * The shared text is the title, a newline, then the deep link built from canonicalId; the title is
 * also set as the subject. Everything runs inside runCatching, so a failure to build the link or
 * start the chooser is swallowed and nothing happens. FLAG_ACTIVITY_NEW_TASK lets the chooser
 * start from a Context that is not an Activity.
 */
internal fun shareMediaDeepLink(context: Context, title: String, canonicalId: String, chooserTitle: String) {
    runCatching {
        val deepLink = MediaDeepLinkParser.buildMediaDeepLink(canonicalId)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, "$title\n$deepLink")
        }
        val chooser = Intent.createChooser(shareIntent, chooserTitle).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}

/**
 * With motion disabled, this draws a flat elevated-color box and creates no animation. Otherwise
 * an infinite transition moves an offset from 0 to 900 px every 1250 ms, linearly, restarting from
 * 0. A diagonal gradient runs from (offset − 320, 0) to (offset, 260) with surface colors at both
 * ends and a faint border tint in the middle, so a highlight band sweeps across. At offset 0 the
 * band sits off the left edge; beyond it, the clamped end color fills the rest.
 */
@Composable
fun CinemaShimmerBox(
    modifier: Modifier = Modifier,
    shape: Shape = LocalSeemaShapes.current.cardShape,
) {
    val colors = LocalSeemaColors.current
    val motion = LocalSeemaMotion.current
    if (!motion.enabled) {
        Box(modifier = modifier.clip(shape).background(colors.elevated))
        return
    }
    val transition = rememberInfiniteTransition(label = "seema_shimmer")
    val offset by transition.animateFloat(
        initialValue = 0f,
        targetValue = 900f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1250, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "seema_shimmer_offset",
    )
    val brush = Brush.linearGradient(
        colors = listOf(
            colors.surface,
            colors.elevated,
            colors.border.copy(alpha = 0.55f),
            colors.elevated,
            colors.surface,
        ),
        start = Offset(offset - 320f, 0f),
        end = Offset(offset, 260f),
    )
    Box(modifier = modifier.clip(shape).background(brush))
}

/**
 * Uses the same default widths as SeemaPosterCard (152 dp on TV, 124 dp otherwise) so the skeleton
 * lines up with the real rail. Each item stacks a 2:3 poster block, an 11 dp title bar and a 9 dp
 * meta bar at 58% width.
 */
@Composable
fun PosterRowShimmer(isTv: Boolean, itemCount: Int = 6) {
    val shapes = LocalSeemaShapes.current
    val cardWidth = if (isTv) 152.dp else 124.dp
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(itemCount) {
            Column(modifier = Modifier.width(cardWidth)) {
                CinemaShimmerBox(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(2f / 3f),
                    shape = shapes.cardShape,
                )
                Spacer(Modifier.height(8.dp))
                CinemaShimmerBox(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(11.dp),
                    shape = shapes.cardShape,
                )
                Spacer(Modifier.height(6.dp))
                CinemaShimmerBox(
                    modifier = Modifier
                        .fillMaxWidth(0.58f)
                        .height(9.dp),
                    shape = shapes.cardShape,
                )
            }
        }
    }
}

/** Apply only non-blank, token-safe header pairs; skips invalid entries instead of crashing. */
internal fun ImageRequest.Builder.applyHttpHeaders(headers: Map<String, String>): ImageRequest.Builder {
    // Keys and values are trimmed first, and pairs left empty are dropped. For example, " X-Token
    // " becomes "X-Token", while "Bad Key" is skipped because the space falls outside the
    // printable ASCII range '!'..'~'.
    headers.forEach { (rawKey, rawValue) ->
        val key = rawKey.trim()
        val value = rawValue.trim()
        if (key.isEmpty() || value.isEmpty()) return@forEach
        if (key.any { ch -> ch == '\r' || ch == '\n' || ch == '\u0000' || ch !in '!'..'~' }) return@forEach
        // Values may contain spaces and non-ASCII characters, but never CR, LF or NUL, which would
        // split or terminate a header line.
        if (value.any { ch -> ch == '\r' || ch == '\n' || ch == '\u0000' }) return@forEach
        // Any header that Coil's builder still rejects is dropped silently. Because addHeader is
        // used, two raw keys that trim to the same name are both added.
        runCatching { addHeader(key, value) }
    }
    return this
}

/**
 * Poster card that shows artwork, rating, quality and override badges, a two-line title and a year
 * and type subtitle. Focus and click handling is delegated to seemaFocusable. When a scope key and
 * registry are both given, focusing the card records its canonical id and index.
 */
@Composable
fun SeemaPosterCard(
    card: UnifiedMediaCard,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    width: androidx.compose.ui.unit.Dp? = null,
    focusRequester: FocusRequester? = null,
    focusScopeKey: String? = null,
    itemIndex: Int = 0,
    focusMemory: FocusMemoryRegistry? = null,
    isStartEdgeItem: Boolean = false,
    onReturnToRail: (() -> Unit)? = null,
    badgeOverrideText: String? = null,
    showSubtitleMeta: Boolean = true,
    posterHeaders: Map<String, String> = card.posterHeaders,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val motion = LocalSeemaMotion.current
    val device = LocalSeemaDevice.current
    val context = LocalContext.current
    val isArabic = strings.language == SeemaLanguage.AR
    // The title follows the UI language: Arabic uses displayTitleAr, and every other language uses
    // displayTitleEn.
    val title = if (isArabic) card.displayTitleAr else card.displayTitleEn
    // A null width picks the device default. Passing Dp.Unspecified makes the card fill the width
    // it is given instead; any other value is used as the fixed width.
    val resolvedWidth = width ?: if (device.isTv) 152.dp else 124.dp
    val widthModifier = if (width == androidx.compose.ui.unit.Dp.Unspecified) {
        modifier.fillMaxWidth()
    } else {
        modifier.width(resolvedWidth)
    }
    val requesterModifier = if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier
    // The bridge is attached only to the start-edge item and only when a callback exists, so
    // interior cards never intercept directional keys.
    val railBridgeMod = if (isStartEdgeItem && onReturnToRail != null) {
        Modifier.startEdgeRailBridge(
            enabled = true,
            isRtl = strings.language.isRtl,
            onReturnToRail = onReturnToRail,
        )
    } else {
        Modifier
    }
    // Records the focused card and its index so focus can be restored to it later.
    val onFocus: () -> Unit = remember(focusScopeKey, itemIndex, focusMemory, card) {
        {
            // Both the scope key and the registry are required. The lambda is remembered on the
            // scope, index, registry and card, so a recycled slot never records a stale id or
            // index.
            if (focusScopeKey != null && focusMemory != null) {
                focusMemory.recordFocus(focusScopeKey, card.canonicalId)
                focusMemory.recordIndex(focusScopeKey, itemIndex)
            }
        }
    }
    // The focus requester and rail bridge come before seemaFocusable so they wrap the focus target
    // that this card exposes. Clipping and background are applied after it.
    val cardModifier = widthModifier
        .then(requesterModifier)
        .then(railBridgeMod)
        .seemaFocusable(
            shape = shapes.cardShape,
            onFocused = onFocus,
            onClick = onClick,
            onLongClick = onLongClick,
        )
        .clip(shapes.cardShape)
        .background(colors.elevated)
    Column(
        modifier = cardModifier.border(1.dp, colors.border, shapes.cardShape),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(colors.surface),
        ) {
            // A blank poster URL counts as missing, and the backdrop is used instead. If both are
            // null or blank, a dimmed movie icon is drawn on the surface color.
            val artworkUrl = card.posterUrl?.takeIf { it.isNotBlank() } ?: card.backdropUrl
            if (!artworkUrl.isNullOrBlank()) {
                // The card's poster headers (or the override map) pass through the header filter.
                // Crossfade is enabled only when motion is enabled.
                val request = ImageRequest.Builder(context)
                    .data(artworkUrl)
                    .applyHttpHeaders(posterHeaders)
                    .crossfade(motion.enabled)
                    .build()
                AsyncImage(
                    model = request,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    modifier = Modifier.fillMaxSize().background(colors.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Movie,
                        contentDescription = null,
                        tint = colors.textSecondary.copy(alpha = 0.5f),
                        modifier = Modifier.size(34.dp),
                    )
                }
            }

            // A 44 dp scrim at the bottom of the artwork fades from transparent to 72% canvas
            // color.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                colors.canvas.copy(alpha = 0f),
                                colors.canvas.copy(alpha = 0.72f),
                            ),
                        ),
                    ),
            )

            // The rating pill appears only for ratings above zero, so both null and 0.0 hide it.
            // Locale.US formatting keeps '.' as the separator in every locale; for example, 7.46
            // renders as "7.5".
            card.rating?.takeIf { it > 0.0 }?.let { rating ->
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .clip(shapes.pillShape)
                        .background(colors.canvas.copy(alpha = 0.84f))
                        .border(0.5.dp, colors.border, shapes.pillShape)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Icon(
                        Icons.Rounded.Star,
                        contentDescription = null,
                        tint = colors.secondary,
                        modifier = Modifier.size(11.dp),
                    )
                    Text(
                        text = isolateLtr(String.format(Locale.US, "%.1f", rating)),
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall.tabularNums(),
                        color = colors.textPrimary,
                        maxLines = 1,
                    )
                }
            }

            // The quality label is trimmed, so a whitespace-only label shows no badge. The pill
            // sits in the top-end corner, opposite the rating.
            val qualityBadge = card.qualityLabel?.trim()?.takeIf { it.isNotEmpty() }
            if (!qualityBadge.isNullOrBlank()) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .clip(shapes.pillShape)
                        .background(colors.canvas.copy(alpha = 0.84f))
                        .border(0.5.dp, colors.border, shapes.pillShape)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = isolateLtr(qualityBadge),
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall.tabularNums(),
                        color = colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // The override badge sits bottom-start on the accent color. Unlike the other badges,
            // its text is shown as given, without isolateLtr.
            if (!badgeOverrideText.isNullOrBlank()) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp)
                        .clip(shapes.pillShape)
                        .background(colors.accent.copy(alpha = 0.92f))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = badgeOverrideText,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall.tabularNums(),
                        color = colors.onAccent,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Setting minLines equal to maxLines makes every title take exactly two lines, so
            // cards in a row keep equal heights whether titles are short or long.
            Text(
                text = title,
                style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
                color = colors.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                minLines = 2,
            )
            if (showSubtitleMeta) {
                // The year is included only when present, then the media type label, joined by " •
                // ". For example, 2021 with MOVIE gives the isolated "2021 • " followed by the
                // movie label; with no year, only the label is shown.
                val subtitle = buildList {
                    card.releaseYear?.let { add(isolateLtr(it.toString())) }
                    add(mediaTypeDisplayLabel(card.mediaType, strings))
                }.joinToString(" • ")
                Text(
                    text = subtitle,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall.tabularNums(),
                    color = colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
