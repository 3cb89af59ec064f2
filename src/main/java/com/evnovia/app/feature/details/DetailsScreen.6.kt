package com.evnovia.app.feature.details

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.catalog.SeemaDateUtils
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import java.util.Locale

// Next-episode card: draws the countdown, episode title and air timing from the countdown state.
@Composable
internal fun NextEpisodeScheduleCard(countdown: NextEpisodeCountdown) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val isArabic = strings.language == SeemaLanguage.AR

    // The card fill, stroke and icon disc are all tints of the secondary colour, only the alpha
    // differs.
    val accentBg = colors.secondary.copy(alpha = 0.12f)
    val accentStroke = colors.secondary.copy(alpha = 0.45f)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.cardShape)
            .background(accentBg)
            .border(1.dp, accentStroke, shapes.cardShape)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(shapes.pillShape)
                .background(colors.secondary.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.CalendarMonth,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.secondary,
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (countdown.isOngoingWithoutDate()) {
                Text(
                    text = strings.detailsNextEpisodeTbaTitle,
                    color = colors.secondary,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = strings.detailsNextEpisodeTbaSubtitle,
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Ends the column early: with no air date only the two TBA lines show, and the
                // header, badge, title and countdown are skipped.
                return@Column
            }

            // Header: "Next episode" + S/E badge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = strings.detailsNextEpisodeTitle,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The badge needs both numbers; if either is null it is left out and the title
                // stands alone.
                if (countdown.seasonNumber != null && countdown.episodeNumber != null) {
                    Box(
                        modifier = Modifier
                            .clip(shapes.pillShape)
                            .background(colors.secondary.copy(alpha = 0.22f))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    ) {
                        // Locale.US keeps %02d digits ASCII whatever the device locale; season 3,
                        // episode 7 gives "S03E07".
                        Text(
                            text = isolateLtr("S%02dE%02d".format(
                                Locale.US,
                                countdown.seasonNumber,
                                countdown.episodeNumber,
                            )),
                            color = colors.secondary,
                            style = MaterialTheme.typography.labelSmall.tabularNums(),
                        )
                    }
                }
            }

            // Episode title (bilingual).
            val episodeTitle = if (isArabic) {
                // Falls back to the other language only when the preferred name is null; a blank
                // preferred name is kept and then hidden below.
                countdown.episodeNameAr ?: countdown.episodeNameEn
            } else {
                countdown.episodeNameEn ?: countdown.episodeNameAr
            }
            if (!episodeTitle.isNullOrBlank()) {
                Text(
                    text = episodeTitle,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Air date + countdown.
            val airDateLabel = SeemaDateUtils.formatAirDateFriendly(countdown.airDate, isArabic)
            val countdownLabel = buildString {
                when {
                    // Today and tomorrow win over the day and hour counts, and isToday is checked
                    // first.
                    countdown.isToday -> append(strings.detailsNextEpisodeToday)
                    countdown.isTomorrow -> append(strings.detailsNextEpisodeTomorrow)
                    else -> {
                        append(strings.nextEpisodeCountdownLabel).append(' ')
                        // Hours follow days only when above zero, so 2 days 0 hours reads "2 days"
                        // and 2 days 5 hours reads "2 days 5 hours".
                        if (countdown.daysRemaining > 0) {
                            append(isolateLtr(countdown.daysRemaining.toString())).append(' ')
                            append(strings.countdownDaysUnit)
                            if (countdown.hoursRemaining > 0) {
                                append(' ')
                                append(isolateLtr(countdown.hoursRemaining.toString())).append(' ')
                                append(strings.countdownHoursUnit)
                            }
                        } else {
                            // Under a day the hour count is floored at 1, so 40 minutes left
                            // (hoursRemaining 0) reads as 1 hour, never 0.
                            append(isolateLtr(countdown.hoursRemaining.coerceAtLeast(1).toString()))
                                .append(' ')
                            append(strings.countdownHoursUnit)
                        }
                    }
                }
                // The bullet separator goes in only when a friendly date exists, so the label
                // never ends with a dangling dot.
                if (!airDateLabel.isNullOrBlank()) {
                    append(" \u2022 ")
                    append(airDateLabel)
                }
            }
            Text(
                text = countdownLabel,
                color = colors.secondary,
                style = MaterialTheme.typography.labelMedium.tabularNums(),
            )
        }
    }
}
