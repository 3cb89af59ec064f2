/*
 * Builds the profile and settings tab as a keyed lazy list of cards: account, language, default
 * quality, theme inspector, provider diagnostics, updates and provider health. ProfileScreen reads
 * the design-system composition locals once and passes them down with the state objects and
 * callbacks, so each card only renders and reports user choices upward. One key-handling modifier,
 * leadingBridge, goes to each card's leading focus target, so a D-pad press past the content's
 * start edge returns focus to the navigation rail. SectionCard, KeyValueRow and
 * LanguageToggleButton are the shared building blocks, and the rest of the module can use them
 * too.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.GuestSyncState
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.ProviderHealthStatus
import com.evnovia.app.core.provider.net.SafeModeState
import com.evnovia.app.core.provider.net.SourceHealthSnapshot
import com.evnovia.app.core.provider.registry.ProviderHealthReport
import com.evnovia.app.core.ui.focus.RailBridgeAction
import com.evnovia.app.core.ui.focus.RailNavigationDirection
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.core.updater.AppUpdateUiState

/**
 * The Profile/settings screen: a lazy list with a header followed by the account, language,
 * default playback quality, theme, provider diagnostics and updates cards.
 */
@Composable
fun ProfileScreen(
    authState: SeemaAuthState,
    guestLocalState: GuestLocalState,
    syncState: GuestSyncState,
    bootstrapState: BootstrapUiState,
    updateState: AppUpdateUiState,
    preferredPlaybackQuality: PreferredPlaybackQuality,
    dohPreset: DohPreset,
    safeModeState: SafeModeState,
    activeProviders: List<SeemaProvider>,
    providerHealthSnapshots: Map<String, SourceHealthSnapshot>,
    providerHealthReports: List<ProviderHealthReport>,
    isTestingProviders: Boolean,
    listState: LazyListState,
    firstFocusRequester: FocusRequester,
    onReturnToRail: () -> Unit,
    onOpenAuth: () -> Unit,
    onOpenTvQr: () -> Unit,
    onRetrySync: () -> Unit,
    onSignOut: () -> Unit,
    onSelectLanguage: (SeemaLanguage) -> Unit,
    onSelectPreferredQuality: (PreferredPlaybackQuality) -> Unit,
    onRefreshBootstrap: () -> Unit,
    onSelectDohPreset: (DohPreset) -> Unit,
    onResetSafeMode: () -> Unit,
    onRunProviderHealthCheck: () -> Unit,
    onCheckForUpdates: () -> Unit,
) {
    // Theme values are read here once and handed to the child cards as parameters.
    // ProviderHealthCard is the exception and reads the same locals itself.
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val device = LocalSeemaDevice.current
    val language = strings.language
    // Only Arabic counts as Arabic here. The flag goes to several child items, while the focus
    // bridge uses the language's own isRtl instead.
    val isArabic = language == SeemaLanguage.AR
    // The theme and entitlements both come from the bootstrap config, so they change whenever a
    // bootstrap refresh replaces bootstrapState.
    val theme = bootstrapState.config.resolvedTheme
    val entitlements = bootstrapState.config.entitlements

    // Moving past the content's start edge (direction depends on RTL) hands focus back to the rail.
    val leadingBridge = Modifier.onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        // Keys that mapComposeKey does not recognise return false and pass through untouched, so
        // normal focus traversal still handles them.
        val direction = RailNavigationDirection.mapComposeKey(event.key) ?: return@onPreviewKeyEvent false
        // The RTL flag lets fromContentStartEdge decide which arrow points at the rail. Returning
        // true consumes the event so default focus search does not also move focus.
        if (RailNavigationDirection.fromContentStartEdge(direction, strings.language.isRtl) == RailBridgeAction.ReturnToRail) {
            onReturnToRail()
            true
        } else {
            false
        }
    }

    // The list uses the caller's listState, so scroll position belongs to the caller and is not
    // kept inside this screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas),
        state = listState,
        contentPadding = PaddingValues(
            start = if (device.isTv) 28.dp else 16.dp,
            top = if (device.isTv) 20.dp else 16.dp,
            end = if (device.isTv) 28.dp else 16.dp,
            bottom = 36.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Stable item keys let Compose keep each card's item state attached to the right card
        // across recompositions.
        item(key = "profile_header") {
            Text(
                text = strings.tabProfile,
                color = colors.textPrimary,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        item(key = "profile_account_card") {
            // Only the account card receives firstFocusRequester, so it is the card the caller can
            // focus when the screen opens.
            ProfileAccountCard(
                strings = strings,
                authState = authState,
                colors = colors,
                entitlements = entitlements,
                syncState = syncState,
                leadingBridge = leadingBridge,
                firstFocusRequester = firstFocusRequester,
                shapes = shapes,
                onRetrySync = onRetrySync,
                onSignOut = onSignOut,
                device = device,
                onOpenTvQr = onOpenTvQr,
                onOpenAuth = onOpenAuth,
            )
        }
        item(key = "profile_language_card") {
            ProfileLanguageCard(strings = strings, leadingBridge = leadingBridge, onSelectLanguage = onSelectLanguage)
        }
        item(key = "profile_default_quality_card") {
            // The quality item is constructed and then invoked with the LazyItemScope receiver,
            // unlike the other cards, which are plain composable calls.
            PlaybackQualityItem(
                strings = strings,
                colors = colors,
                preferredPlaybackQuality = preferredPlaybackQuality,
                isArabic = isArabic,
                startEdgeBridge = leadingBridge,
                shapes = shapes,
                onSelectPreferredQuality = onSelectPreferredQuality,
            ).invoke(this)
        }
        item(key = "profile_theme_inspector") {
            ProfileThemeInspectorItem(
                strings = strings,
                isArabic = isArabic,
                colors = colors,
                startEdgeBridge = leadingBridge,
                shapes = shapes,
                bootstrapState = bootstrapState,
                onRefreshBootstrap = onRefreshBootstrap,
                theme = theme,
            ).run { invoke() }
        }
        item(key = "profile_provider_diagnostics") {
            // This item receives the bridge under the parameter name modifier rather than
            // leadingBridge or startEdgeBridge.
            ProviderDiagnosticsItem(
                strings = strings,
                safeModeState = safeModeState,
                colors = colors,
                modifier = leadingBridge,
                shapes = shapes,
                onResetSafeMode = onResetSafeMode,
                isArabic = isArabic,
                dohPreset = dohPreset,
                onSelectDohPreset = onSelectDohPreset,
            ).run { Content() }
        }
        item(key = "profile_updates_card") {
            UpdatesSectionItem(
                strings = strings,
                updateState = updateState,
                isArabic = isArabic,
                colors = colors,
                startEdgeBridge = leadingBridge,
                shapes = shapes,
                onCheckForUpdates = onCheckForUpdates,
            )
        }
        item(key = "profile_provider_health") {
            // This card takes no strings, colors or shapes parameters and reads them from the
            // locals itself.
            ProviderHealthCard(
                activeProviders = activeProviders,
                providerHealthSnapshots = providerHealthSnapshots,
                providerHealthReports = providerHealthReports,
                isTestingProviders = isTestingProviders,
                leadingBridge = leadingBridge,
                onRunProviderHealthCheck = onRunProviderHealthCheck,
            )
        }
    }
}

@Composable
private fun ProfileLanguageCard(
    strings: SeemaStrings,
    leadingBridge: Modifier,
    onSelectLanguage: (SeemaLanguage) -> Unit,
) {
    // The row places its first child on the start edge in both LTR and RTL. That is why only the
    // Arabic button, the first child, carries leadingBridge.
    SectionCard(icon = Icons.Rounded.Language, title = strings.languageSectionTitle) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            LanguageToggleButton(
                modifier = leadingBridge.weight(1f),
                label = strings.arabicLabel,
                selected = strings.language == SeemaLanguage.AR,
                onClick = { onSelectLanguage(SeemaLanguage.AR) },
            )
            // The selected state comes from the current strings' language, so the highlight moves
            // only after onSelectLanguage leads to new strings being provided.
            LanguageToggleButton(
                modifier = Modifier.weight(1f),
                label = strings.englishLabel,
                selected = strings.language == SeemaLanguage.EN,
                onClick = { onSelectLanguage(SeemaLanguage.EN) },
            )
        }
    }
}

/** The active sources with their last known health, and the connection check over all of them. */
@Composable
private fun ProviderHealthCard(
    activeProviders: List<SeemaProvider>,
    providerHealthSnapshots: Map<String, SourceHealthSnapshot>,
    providerHealthReports: List<ProviderHealthReport>,
    isTestingProviders: Boolean,
    leadingBridge: Modifier,
    onRunProviderHealthCheck: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    SectionCard(icon = Icons.Rounded.NetworkCheck, title = strings.activeSourcesLabel) {
        // With no active sources, only the message shows, but the health-check button below is
        // still rendered and clickable.
        if (activeProviders.isEmpty()) {
            Text(text = strings.noActiveSourcesYet, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // A report from the last check wins over the live snapshot of the source's circuit.
        for (provider in activeProviders) {
            // If several reports share a sourceId, the first one in the list is used.
            val report = providerHealthReports.firstOrNull { it.sourceId == provider.id }
            // Status and latency fall back separately. A report with no latency still uses the
            // snapshot's lastLatencyMs. With neither a report nor a snapshot, the status is
            // UNKNOWN and there is no latency.
            val status = report?.overallStatus ?: providerHealthSnapshots[provider.id]?.status ?: ProviderHealthStatus.UNKNOWN
            val latency = report?.totalLatencyMs ?: providerHealthSnapshots[provider.id]?.lastLatencyMs
            KeyValueRow(
                label = provider.displayName,
                value = isolateLtr(status.wireValue.uppercase() + (latency?.let { " · $it ms" } ?: "")),
            )
        }
        // The card's button carries the bridge because it is the card's only focusable element.
        Box(
            modifier = leadingBridge
                .seemaFocusable(
                    shape = shapes.buttonShape,
                    // Ignore clicks while a check is already running
                    onClick = { if (!isTestingProviders) onRunProviderHealthCheck() },
                )
                .clip(shapes.buttonShape)
                .background(colors.accent)
                .padding(horizontal = 18.dp, vertical = 12.dp),
        ) {
            Text(
                text = if (isTestingProviders) strings.runningHealthCheck else strings.runHealthCheckButton,
                color = colors.onAccent,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

@Composable
internal fun SectionCard(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    content: @Composable () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    // Clip, background and border all use cardShape, so the fill and the 1dp outline share the
    // same rounded corners. The final 20dp padding insets everything inside them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(1.dp, colors.border, shapes.cardShape)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.accent,
            )
            Text(
                text = title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The content is emitted into the same Column, so its children get the 12dp spacing and
        // start alignment along with the header row.
        content()
    }
}

@Composable
internal fun KeyValueRow(label: String, value: String) {
    val colors = LocalSeemaColors.current
    // SpaceBetween puts the label on the start edge and the value on the end edge, with the free
    // space between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = value,
            color = colors.textPrimary,
            // Tabular numerals keep digit widths consistent on every locale.
            style = MaterialTheme.typography.labelLarge.tabularNums(),
        )
    }
}

@Composable
internal fun LanguageToggleButton(
    modifier: Modifier,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    // The caller's modifier comes first, so weight and any key bridge apply to the whole focusable
    // box rather than to an inner layer.
    Box(
        modifier = modifier
            .seemaFocusable(
                shape = shapes.buttonShape,
                onClick = onClick,
            )
            .clip(shapes.buttonShape)
            .background(if (selected) colors.accent else colors.surface)
            .border(1.dp, if (selected) colors.accent else colors.border, shapes.buttonShape)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text color flips to onAccent together with the background, to keep contrast on the
        // accent fill.
        Text(
            text = label,
            color = if (selected) colors.onAccent else colors.textPrimary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
