package com.evnovia.app.feature.tabs

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry

// Preview content: home screen for a guest user with empty data and no-op callbacks.
internal val homeScreenPreview: @Composable () -> Unit = {
    HomeScreenContent(
    bootstrapState = BootstrapUiState(loading = true),
    authState = SeemaAuthState.Guest("preview_guest"),
    guestState = GuestLocalState(),
    seemaDiscoverHeroSlots = emptyList(),
    seemaDiscoverAccentByProviderKey = emptyMap(),
    listState = rememberLazyListState(),
    firstFocusRequester = remember { FocusRequester() },
    focusMemoryRegistry = remember { FocusMemoryRegistry() },
    imageUrlForBootstrapItem = { null },
    onOpenSearch = {},
    onOpenNotifications = {},
    onOpenDiscovery = {},
    onOpenTitleDetails = {},
    onPreloadTitleFromBundle = { _, _ -> },
    onOpenGuestHistoryTitle = { _ -> }, onSeemaFullList = {}, onOpenSeemaDiscoverSection = {},
  )
}
