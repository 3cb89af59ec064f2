/*
 * Lays out the HUD's pill buttons inside a FlowRow for servers, quality/audio, subtitles, speed,
 * aspect ratio and, when episodes exist, episodes. Each pill except aspect ratio opens a sheet
 * through onOpenSheet with its sheet type. The aspect pill calls onCycleAspectRatio directly
 * instead. Numbers and offsets in labels are wrapped with isolateLtr, and the subtitle and speed
 * pills show an active state from current settings.
 */
package com.evnovia.app.feature.player

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AspectRatio
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.runtime.Composable
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.player.state.PlayerTimeFormatter
import java.util.Locale

@Composable
internal fun FlowRowScope.PlayerHudOverlayRowContent(
    strings: SeemaStrings,
    state: PlayerUiState,
    onOpenSheet: (PlayerSheetType) -> Unit,
    onCycleAspectRatio: () -> Unit
) {
    // Locale.US keeps the link count in ASCII digits on any device locale. For example, 3 working
    // links show the servers label followed by (3).
    PlayerPillButton(icon = Icons.Rounded.Dns, label = "${strings.playerServers} (${isolateLtr(String.format(Locale.US, "%d", state.visibleWorkingLinks.size))})", onClick = { onOpenSheet(PlayerSheetType.SERVERS) })
    PlayerPillButton(icon = Icons.Rounded.HighQuality, label = strings.playerQualityAudio, onClick = { onOpenSheet(PlayerSheetType.QUALITY_AUDIO) })
    // The offset is appended only when nonzero. The pill stays active unless the selected subtitle
    // id is "sub_off".
    PlayerPillButton(icon = Icons.Rounded.Subtitles, label = if (state.subtitleOffsetMs != 0L) "${strings.playerSubtitles} (${isolateLtr(PlayerTimeFormatter.formatOffsetMs(state.subtitleOffsetMs))})" else strings.playerSubtitles, isActive = state.selectedSubtitleOptionId != "sub_off", onClick = { onOpenSheet(PlayerSheetType.SUBTITLES) })
    // The pill is highlighted whenever speed differs from normal 1x.
    PlayerPillButton(icon = Icons.Rounded.Speed, label = isolateLtr(PlayerTimeFormatter.formatSpeed(state.playbackSpeed)), isActive = state.playbackSpeed != 1f, onClick = { onOpenSheet(PlayerSheetType.SPEED) })
    PlayerPillButton(icon = Icons.Rounded.AspectRatio, label = aspectRatioLabel(state.aspectRatioMode, strings), onClick = onCycleAspectRatio)
    // The episodes pill is left out entirely when the episode list is empty.
    if (state.episodes.isNotEmpty()) PlayerPillButton(icon = Icons.Rounded.FormatListNumbered, label = strings.playerEpisodes, onClick = { onOpenSheet(PlayerSheetType.EPISODES) })
}
