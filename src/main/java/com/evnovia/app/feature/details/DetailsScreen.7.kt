package com.evnovia.app.feature.details

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaMotion
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.ProviderCastMember

/**
 * Draws the cast carousel, metadata card and synopsis in that order. Each section is left out when
 * it has nothing to show.
 */
@Composable
private fun CastAndInfoPanel(
    card: UnifiedMediaCard,
    seriesStatus: String?,
    inProduction: Boolean,
    overview: String?,
    horizontalPadding: Dp
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val motion = LocalSeemaMotion.current
    val ctx = LocalContext.current
    // Picks the built-in Arabic or English text for the language and release year labels.
    val isAr = strings.language == SeemaLanguage.AR

    // Prefer the detailed cast members; otherwise build them from up to 14 plain names.
    val cast = remember(card.castMembers, card.cast) {
        // The 14-name limit applies only to the fallback; a non-empty castMembers list is used
        // whole.
        card.castMembers.ifEmpty {
            card.cast.take(14).map { ProviderCastMember(name = it) }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // ── Cast Carousel ──────────────────────────────────────────────────────
        if (cast.isNotEmpty()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = strings.detailsCastTitle,
                    modifier = Modifier.padding(horizontal = horizontalPadding),
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium
                )
                LazyRow(
                    contentPadding = PaddingValues(horizontal = horizontalPadding),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The index is part of the key because two members can share role and id or
                    // name, and LazyRow throws on duplicate keys. Name-only members built from
                    // plain names have no id, so the name stands in.
                    itemsIndexed(
                        items = cast,
                        key = { idx, m -> "cast_${m.role}_${m.id ?: m.name}_$idx" }
                    ) { _, member ->
                        CastMemberItem(member, motion, ctx)
                    }
                }
            }
        }

        // ── Metadata panel ─────────────────────────────────────────────────────
        val statusValue = formatSeriesStatusLabel(seriesStatus, inProduction, card.mediaType, strings)
        val languageValue = formatOriginalLanguageLabel(card.originalLanguage, isAr)
        // Zero or negative runtimes count as missing. The number is isolated as LTR so it stays
        // before the unit in Arabic text, e.g. 45 becomes "45 <unit>".
        val runtime = card.runtimeMinutes?.takeIf { it > 0 }
            ?.let { "${isolateLtr(it.toString())} ${strings.episodeMinutesUnit}" }

        // The card appears only if at least one row below has a value, so it never shows a title
        // with nothing under it.
        if (statusValue != null || languageValue != null || runtime != null || card.releaseYear != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding)
                    .clip(shapes.cardShape)
                    .background(colors.elevated)
                    .border(1.dp, colors.border, shapes.cardShape)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = strings.detailsInfoTitle,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleSmall
                )
                statusValue?.let { DetailsInfoRow(strings.detailsStatusLabel, it) }
                runtime?.let { DetailsInfoRow(strings.detailsRuntimeLabel, it) }
                languageValue?.let {
                    DetailsInfoRow(
                        if (isAr) "اللغة الأصلية" else "Original Language",
                        it
                    )
                }
                // The year is isolated as LTR so its digits keep their order inside Arabic text.
                card.releaseYear?.let {
                    DetailsInfoRow(
                        if (isAr) "سنة الإصدار" else "Release Year",
                        isolateLtr(it.toString())
                    )
                }
            }
        }

        // ── Synopsis ───────────────────────────────────────────────────────────
        if (!overview.isNullOrBlank()) {
            // Text containing Arabic keeps its own direction; other text is isolated as LTR.
            val isArText = overview.any { it.code in 0x0600..0x06FF }
            // A single character in the Arabic block U+0600–U+06FF is enough to leave the text
            // unisolated.
            val overviewDisplay = if (isArText) overview else isolateLtr(overview)
            Column(
                modifier = Modifier.padding(horizontal = horizontalPadding),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = strings.detailsSynopsisTitle,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = overviewDisplay,
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
