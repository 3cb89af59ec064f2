/*
 * Draws the header item of a details list as one fixed-height box that stacks four layers: a
 * backdrop image (or a flat surface fill when there is no backdrop URL), a darkening vertical
 * gradient, a back button in the top-start corner, and a bottom-start column with either a logo
 * image or the title text above a flow row filled by DetailsFlowRowContent. Every value is fixed
 * at construction, and Content is an extension on LazyItemScope, so it can only be called from
 * inside a lazy list item. The shared LazyListState drives a parallax shift of the backdrop. Both
 * images load through Coil with the card's poster headers, and they crossfade only when motion is
 * enabled.
 */
package com.evnovia.app.feature.details

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaMotion
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.applyHttpHeaders

/**
 * isWideOrTv picks one of two sets of sizes for the whole hero: box height, side padding, logo
 * height, title style and column width.
 */
internal class DetailsHeroItem(
    private val isWideOrTv: Boolean,
    private val heroBackdrop: String?,
    private val context: Context,
    private val card: UnifiedMediaCard,
    private val motion: SeemaMotion,
    private val listState: LazyListState,
    private val title: String,
    private val colors: SeemaColors,
    private val shapes: SeemaShapes,
    private val onBack: () -> Unit,
    private val strings: SeemaStrings,
    private val isOngoingSeries: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The height is 420dp on wide or TV layouts and 310dp otherwise. The backdrop and gradient
        // use fillMaxSize, so they take exactly this height.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(if (isWideOrTv) 420.dp else 310.dp),
        ) {
            // A null, empty or whitespace-only URL makes no image request and paints
            // colors.surface instead. The gradient and overlays still draw on top of it.
            if (heroBackdrop.isNullOrBlank()) {
                Box(Modifier.fillMaxSize().background(colors.surface))
            } else {
                // The backdrop request sends card.posterHeaders as well, so any headers the poster
                // host needs also reach the backdrop URL.
                AsyncImage(
                    model =
                        ImageRequest
                            .Builder(context)
                            .data(heroBackdrop)
                            .applyHttpHeaders(card.posterHeaders)
                            .crossfade(motion.enabled)
                            .build(),
                    contentDescription = title,
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // Parallax: backdrop scrolls slower than the list while the hero is the first item.
                                if (motion.enabled && listState.firstVisibleItemIndex == 0) {
                                    // The scroll offset is read inside the graphicsLayer block, so
                                    // scrolling only updates the layer and does not recompose.
                                    // Example: a 100px offset shifts the image down 35px, so on
                                    // screen it moves up only 65px while the list moves up 100px.
                                    translationY = listState.firstVisibleItemScrollOffset * 0.35f
                                }
                            },
                    contentScale = ContentScale.Crop,
                )
            }
            // Canvas alpha rises from 0.32 at the top to 0.62 at the middle and full opacity at
            // the bottom. The hero's lower edge therefore blends into the canvas color, and the
            // title and flow row on the bottom half sit on a dark base.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                0f to colors.canvas.copy(alpha = 0.32f),
                                0.5f to colors.canvas.copy(alpha = 0.62f),
                                1f to colors.canvas,
                            ),
                        ),
            )
            // Modifier order matters here. The outer padding keeps the focus area away from the
            // status bar and edges. clip comes before background, so the fill takes the pill
            // shape. The final 10dp padding around the 20dp icon gives a 40dp button.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(horizontal = if (isWideOrTv) 28.dp else 16.dp, vertical = 14.dp)
                        .seemaFocusable(shape = shapes.pillShape, onClick = onBack)
                        .clip(shapes.pillShape)
                        .background(colors.canvas.copy(alpha = 0.72f))
                        .border(1.dp, colors.border, shapes.pillShape)
                        .padding(10.dp),
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = strings.back,
                    modifier = Modifier.size(20.dp),
                    tint = colors.textPrimary,
                )
            }
            // On wide or TV layouts the column is capped at 72% of the width, so the text stays
            // off the right part of the backdrop. On phones it uses the full width.
            Column(
                modifier =
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth(if (isWideOrTv) 0.72f else 1f)
                        .padding(horizontal = if (isWideOrTv) 28.dp else 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // When a logo URL is present, the logo image is shown instead of the title text.
                // The title is still passed as its contentDescription for accessibility.
                if (!card.logoUrl.isNullOrBlank()) {
                    AsyncImage(
                        model =
                            ImageRequest
                                .Builder(context)
                                .data(card.logoUrl)
                                .applyHttpHeaders(card.posterHeaders)
                                .crossfade(motion.enabled)
                                .build(),
                        contentDescription = title,
                        modifier =
                            Modifier
                                .height(if (isWideOrTv) 76.dp else 56.dp)
                                .fillMaxWidth(0.7f),
                        contentScale = ContentScale.Fit,
                        alignment = Alignment.CenterStart,
                    )
                } else {
                    // Long titles are cut to two lines and end with an ellipsis, so the column
                    // cannot grow past the hero's fixed height on common sizes.
                    Text(
                        text = title,
                        style =
                            if (isWideOrTv) {
                                MaterialTheme.typography.displaySmall
                            } else {
                                MaterialTheme.typography.headlineLarge
                            },
                        color = colors.textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // isOngoingSeries is only passed through here; this class does not use it for
                    // anything else.
                    DetailsFlowRowContent(card, strings, isOngoingSeries, shapes, colors)
                }
            }
        }
    }
}
