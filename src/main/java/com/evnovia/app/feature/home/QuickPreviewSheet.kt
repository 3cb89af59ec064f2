/*
 * Shows a modal sheet that previews one card with its poster, its title and overview in the
 * current language, and two wrapping rows of button-like actions built by QuickPreviewAction. The
 * first row opens details, toggles the bookmark and searches other sources, and it also offers
 * removal from continue watching when that callback is given. The second row lists the watch
 * statuses. The sheet holds no state of its own. Each action only calls its callback, and
 * highlights come from libraryEntry, so they change only when the caller passes a new entry.
 */
package com.evnovia.app.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.auth.GuestLibraryItemDto
import com.evnovia.app.core.catalog.UserLibraryRepository
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.SeemaPosterCard
import com.evnovia.app.feature.components.watchTypeDisplayLabel

/**
 * Long-press sheet for a card: open details, save, set a watchlist status, search other sources
 * and, for a continue-watching entry, remove it from history. [libraryEntry] marks what is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickPreviewSheet(
    card: UnifiedMediaCard,
    libraryEntry: GuestLibraryItemDto?,
    onDismiss: () -> Unit,
    onOpenDetails: () -> Unit,
    onToggleFavorite: () -> Unit,
    onSetStatus: (String) -> Unit,
    onSearchAlternatives: () -> Unit,
    onRemoveFromHistory: (() -> Unit)?,
) {
    val colors = LocalSeemaColors.current
    val strings = LocalSeemaStrings.current
    // Arabic fields are used only for SeemaLanguage.AR. Every other language gets the English
    // title and overview.
    val title = if (strings.language == SeemaLanguage.AR) card.displayTitleAr else card.displayTitleEn
    val overview = if (strings.language == SeemaLanguage.AR) card.overviewAr else card.overviewEn
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.elevated) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(strings.quickPreviewTitle, color = colors.textSecondary, style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Tapping the 96 dp poster also opens details, like the first action. Subtitle
                // metadata is turned off here.
                SeemaPosterCard(card = card, onClick = onOpenDetails, width = 96.dp, showSubtitleMeta = false)
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(title, color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
                    // A null or blank overview leaves out the Text entirely, so no empty line
                    // takes up the column's spacing. Long text stops at four lines with an
                    // ellipsis.
                    if (!overview.isNullOrBlank()) {
                        Text(
                            overview,
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                QuickPreviewAction(strings.openDetailsAction, highlighted = true, onClick = onOpenDetails)
                // With no library entry the card counts as not bookmarked, so the action shows the
                // plain bookmark label without a highlight.
                val isFavorite = libraryEntry?.isFavorite == true
                QuickPreviewAction(
                    if (isFavorite) strings.bookmarkedAction else strings.bookmarkAction,
                    highlighted = isFavorite,
                    onClick = onToggleFavorite,
                )
                QuickPreviewAction(strings.quickSearchSourcesAction, highlighted = false, onClick = onSearchAlternatives)
                // The removal action appears only when a callback is passed; a null callback hides
                // it.
                if (onRemoveFromHistory != null) {
                    QuickPreviewAction(strings.removeFromContinueWatching, highlighted = false, onClick = onRemoveFromHistory)
                }
            }
            Text(strings.watchlistStatusTitle, color = colors.textPrimary, style = MaterialTheme.typography.titleSmall)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Every status but "none", in the repository's order; the current one is marked.
                UserLibraryRepository.ALLOWED_WATCH_TYPES
                    .filterNot { it == UserLibraryRepository.WATCH_TYPE_NONE }
                    .forEach { status ->
                        QuickPreviewAction(
                            watchTypeDisplayLabel(status, strings),
                            highlighted = libraryEntry?.watchType == status,
                            onClick = { onSetStatus(status) },
                        )
                    }
            }
        }
    }
}

/**
 * A focusable, clickable text button. Highlighted swaps the surface fill, border colour and text
 * colour for the accent fill, accent border and on-accent text. Focus and click come from
 * seemaFocusable.
 */
@Composable
private fun QuickPreviewAction(text: String, highlighted: Boolean, onClick: () -> Unit) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    // Clip comes before background so the fill stays inside the button shape, and the border is
    // drawn with the same shape.
    Box(
        modifier = Modifier
            .seemaFocusable(shape = shapes.buttonShape, onClick = onClick)
            .clip(shapes.buttonShape)
            .background(if (highlighted) colors.accent else colors.surface)
            .border(1.dp, if (highlighted) colors.accent else colors.border, shapes.buttonShape)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text colour follows highlighted so the label stays readable on the accent fill.
        Text(
            text,
            color = if (highlighted) colors.onAccent else colors.textPrimary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
