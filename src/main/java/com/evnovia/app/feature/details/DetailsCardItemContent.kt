/*
 * Draws one bordered card inside a lazy list that shows either a loading row or a fallback message
 * about the media's episodes. The card reads uiState.value while composing, so a change to
 * isLoading recomposes it and switches between the two branches. Media types other than MOVIE and
 * LIVE get the spinner while loading and the no-episodes text otherwise. MOVIE and LIVE always get
 * the direct-stream notice.
 */
package com.evnovia.app.feature.details

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaMediaType

/**
 * The card's mediaType decides which branch and text appear. uiState is kept as a State rather
 * than a plain value so that reading it in invoke tracks updates.
 */
internal class DetailsCardItemContent(
    private val shapes: SeemaShapes,
    private val colors: SeemaColors,
    private val card: UnifiedMediaCard,
    private val strings: SeemaStrings,
    private val uiState: State<DetailsUiState>,
) {
    /**
     * Takes a LazyItemScope, so it is meant to be called from an item block of a lazy list.
     */
    @Composable
    fun invoke(scope: LazyItemScope) {
        with(scope) {
                        // Modifier order matters here. The outer 16dp horizontal padding sits
                        // outside the clip, so the gap is not filled. The clip makes the
                        // background follow cardShape, and the border is drawn on that same shape.
                        // The final 16dp padding insets the content.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .clip(shapes.cardShape)
                                .background(colors.elevated)
                                .border(1.dp, colors.border, shapes.cardShape)
                                .padding(16.dp),
                        ) {
                            // Episodes of a series are still being loaded
                            if (uiState.value.isLoading && card.mediaType != SeemaMediaType.MOVIE && card.mediaType != SeemaMediaType.LIVE) {
                                // The spinner and its label sit side by side, 10dp apart and
                                // vertically centred.
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        color = colors.accent,
                                        strokeWidth = 2.dp,
                                    )
                                    Text(
                                        text = strings.loadingLabel,
                                        color = colors.textSecondary,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            } else {
                                // A MOVIE whose isLoading is true still reaches this branch and
                                // shows the direct-stream notice, because the loading row excludes
                                // MOVIE and LIVE.
                                Text(
                                    text = if (card.mediaType != SeemaMediaType.MOVIE && card.mediaType != SeemaMediaType.LIVE) {
                                        strings.detailsNoEpisodesYet
                                    } else {
                                        strings.detailsMovieDirectStreamNotice
                                    },
                                    color = colors.textSecondary,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
        }
    }
}
