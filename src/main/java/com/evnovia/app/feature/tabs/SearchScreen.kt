/*
 * Renders the search tab: a query field with optional voice input, media-type filter pills, title
 * suggestions, and a body chosen by the current results state. Text typed, spoken, picked from
 * history or submitted from the keyboard goes into the view model, and its state flows are
 * collected back to drive every part of the layout. Cards open details on click and a quick
 * preview on long click. On the filter pills, history chips and first grid column, pressing Left
 * calls onReturnToRail instead of moving focus. A small private pill composable with an icon and a
 * label is also defined.
 */
package com.evnovia.app.feature.tabs

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.ViewAgenda
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.PosterRowShimmer
import com.evnovia.app.feature.components.SeemaPosterCard
import com.evnovia.app.feature.search.SearchCatalogHelper
import com.evnovia.app.feature.search.SearchResultsState
import com.evnovia.app.feature.search.SearchViewMode
import com.evnovia.app.feature.search.SearchViewModel

/**
 * Global Search surface — query field, media-type pills, suggestions,
 * and the results for the current [SearchResultsState].
 *
 * All state flows through [SearchViewModel].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SearchScreen(
    searchViewModel: SearchViewModel,
    firstFocusRequester: FocusRequester,
    focusMemory: FocusMemoryRegistry,
    onReturnToRail: () -> Unit,
    onOpenDetails: (DetailsLaunchTarget) -> Unit,
    onOpenQuickPreview: (UnifiedMediaCard) -> Unit,
) {
    // The theme values, strings and device profile are read once per composition; the TV check
    // below changes padding, and the form factor later sets the grid column count.
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val s = LocalSeemaStrings.current
    val device = LocalSeemaDevice.current
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Suggestion pills use this flag to align their text to the end when the language is Arabic.
    val isAr = s.language == SeemaLanguage.AR

    // Each flow is collected as Compose state, so any change in the view model recomposes the
    // screen with the new query, filter, results, history or suggestions.
    val query by searchViewModel.query.collectAsState()
    val mediaFilter by searchViewModel.mediaTypeFilter.collectAsState()
    val results by searchViewModel.resultsState.collectAsState()
    val history = searchViewModel.history.collectAsState()
    val suggestions by searchViewModel.suggestions.collectAsState()
    val viewMode by searchViewModel.viewMode.collectAsState()
    val selectedSourceId by searchViewModel.selectedSourceId.collectAsState()
    val activeProviders by searchViewModel.activeProviders.collectAsState()

    // The recognizer intent is rebuilt only when the app language changes, so its language tag and
    // prompt always match the current strings.
    val voiceIntent = remember(s.language) {
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            val tag = if (s.language == SeemaLanguage.AR) "ar-EG" else "en-US"
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
            putExtra(RecognizerIntent.EXTRA_PROMPT, s.searchPlaceholder)
        }
    }
    // Voice search is offered only when some activity can handle the recognizer intent.
    val voiceEnabled = remember(context, voiceIntent) {
        // The runCatching turns any exception from the package manager into false, which hides the
        // microphone button rather than failing the composition.
        runCatching { context.packageManager.queryIntentActivities(voiceIntent, 0).isNotEmpty() }
            .getOrDefault(false)
    }
    // Only a RESULT_OK result is used; a cancelled recognizer or one that returns no list leaves
    // the query unchanged.
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The first recognizer hypothesis is taken and trimmed, so a reply of only spaces
            // becomes empty and is ignored by the check below.
            val text = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.trim()
            if (!text.isNullOrEmpty()) {
                // The spoken text is passed straight to submitSearch, so voice input runs a search
                // at once without going through onQueryChanged.
                searchViewModel.submitSearch(text)
            }
        }
    }

    // A null type stands for the All filter, so when the view model's filter is null the first
    // pill is the selected one.
    val filters = listOf(
        null to s.filterAll,
        SeemaMediaType.MOVIE to s.filterMovies,
        SeemaMediaType.TV to s.filterSeries,
        SeemaMediaType.ANIME to s.filterAnime,
        SeemaMediaType.LIVE to s.filterLive,
    )

    // TV devices get wider side padding (28dp against 16dp) and a little more top padding; the
    // bottom padding stays 16dp on every device.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .padding(
                start = if (device.isTv) 28.dp else 16.dp,
                top = if (device.isTv) 20.dp else 16.dp,
                end = if (device.isTv) 28.dp else 16.dp,
                bottom = 16.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Heading row with the screen title; it spans the full width with SpaceBetween
        // arrangement.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = s.searchTitle,
                style = MaterialTheme.typography.headlineMedium,
                color = colors.textPrimary,
            )
        }

        // ── Query field ────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field carries the screen's first focus requester, so the caller can move focus
            // straight into the query when the tab opens.
            OutlinedTextField(
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(firstFocusRequester),
                value = query,
                onValueChange = searchViewModel::onQueryChanged,
                singleLine = true,
                placeholder = { Text(s.searchPlaceholder, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium) },
                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null, tint = colors.textSecondary) },
                trailingIcon = if (query.isNotEmpty()) {
                    {
                        // The clear button exists only while the query has text; when it is empty
                        // the trailing slot is null and the field draws no trailing icon.
                        Box(
                            modifier = Modifier
                                .padding(end = 6.dp)
                                .seemaFocusable(shape = shapes.pillShape, onClick = searchViewModel::clearQuery)
                                .clip(shapes.pillShape)
                                .padding(6.dp),
                        ) {
                            // The close icon gets a content description because it is the only
                            // visible cue for the clear action.
                            Icon(Icons.Rounded.Close, contentDescription = s.searchClearQuery, tint = colors.textSecondary, modifier = Modifier.size(18.dp))
                        }
                    }
                } else {
                    // No trailing icon for an empty query.
                    null
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    focusManager.clearFocus()
                    searchViewModel.submitSearch()
                }),
                shape = shapes.buttonShape,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.textPrimary,
                    unfocusedTextColor = colors.textPrimary,
                    focusedContainerColor = colors.elevated,
                    unfocusedContainerColor = colors.elevated,
                    cursorColor = colors.accent,
                    focusedBorderColor = colors.accent,
                    unfocusedBorderColor = colors.border,
                ),
            )
            // The microphone button is composed only when the intent query above found an activity
            // to handle speech recognition.
            if (voiceEnabled) {
                // Any exception thrown by launch is swallowed by runCatching, so a failed start
                // leaves the screen as it was.
                Box(
                    modifier = Modifier
                        .seemaFocusable(
                            shape = shapes.buttonShape,
                            onClick = { runCatching { voiceLauncher.launch(voiceIntent) } },
                        )
                        .clip(shapes.buttonShape)
                        .background(colors.elevated)
                        .border(1.dp, colors.border, shapes.buttonShape)
                        .padding(14.dp),
                ) {
                    // The icon is tinted with the accent colour to set voice search apart from the
                    // grey search and close icons.
                    Icon(Icons.Rounded.Mic, contentDescription = s.searchVoiceAction, tint = colors.accent, modifier = Modifier.size(22.dp))
                }
            }
        }

        // ── Media-type pills ───────────────────────────────────────────
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 2.dp),
        ) {
            // The index is needed only for the Left-key check; the pair is destructured into the
            // media type and its label.
            itemsIndexed(filters) { index, (type, label) ->
                val selected = mediaFilter == type
                // A pill is drawn as selected when the view model's filter equals its type, with
                // null matching the All pill.
                Text(
                    text = label,
                    color = if (selected) colors.onAccent else colors.textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    modifier = Modifier
                        // Left from the first pill goes back to the navigation rail.
                        .onPreviewKeyEvent { event ->
                            if (index == 0 && event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                                // Returning true consumes the key-down event, so the focus system
                                // does not also try to move left inside the row.
                                onReturnToRail()
                                true
                            } else {
                                // Other keys, and Left on any later pill, pass through to normal
                                // focus handling.
                                false
                            }
                        }
                        .seemaFocusable(shape = shapes.pillShape, onClick = { searchViewModel.setMediaTypeFilter(type) })
                        .clip(shapes.pillShape)
                        .background(if (selected) colors.accent else colors.elevated)
                        .border(1.dp, if (selected) colors.accent else colors.border, shapes.pillShape)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }

        // ── Source pills ───────────────────────────────────────────────
        // Once a search has run, its results can be narrowed to one active source.
        if (results !is SearchResultsState.Idle && activeProviders.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item(key = "src_all") {
                    IconPill(selectedSourceId == null, Icons.Rounded.Dns, s.filterAll) { searchViewModel.setSourceFilter(null) }
                }
                items(activeProviders, key = { "src_${it.id}" }) { provider ->
                    IconPill(selectedSourceId == provider.id, Icons.Rounded.Dns, provider.displayName) {
                        searchViewModel.setSourceFilter(provider.id)
                    }
                }
            }
        }

        // ── Suggestions ────────────────────────────────────────────────
        // Shown while the typed query has no matching results on screen yet.
        val showSuggestions = query.isNotBlank() &&
            suggestions.isNotEmpty() &&
            (results is SearchResultsState.Idle ||
                results is SearchResultsState.Searching ||
                (results is SearchResultsState.Results &&
                    !(results as SearchResultsState.Results).query.equals(query.trim(), ignoreCase = true)))

        // Suggestions show only while the query is not blank and the on-screen results do not
        // already belong to it: for results fetched for "bat" and a query of "Batman ", the
        // trimmed "Batman" differs and the row appears, while a query of "BAT" matches ignoring
        // case and hides it. Empty and Error states always hide the row.
        if (showSuggestions) {
            // The label and the pill row are grouped in their own column so the outer spacing
            // treats them as one block.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Heading for the suggestion pills.
                Text(s.searchSuggestionsTitle, color = colors.textSecondary, style = MaterialTheme.typography.labelLarge)
                // A horizontal lazy row keeps a long suggestion list on one scrolling line.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The "sug_" prefix keeps these keys apart from the keys used by the other
                    // lazy lists on the screen.
                    items(suggestions, key = { "sug_${it.canonicalId}" }) { card ->
                        Text(
                            text = if (isAr) card.displayTitleAr else card.displayTitleEn,
                            color = colors.textPrimary,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                            textAlign = if (isAr) TextAlign.End else TextAlign.Start,
                            modifier = Modifier
                                .seemaFocusable(
                                    shape = shapes.pillShape,
                                    onClick = { onOpenDetails(DetailsLaunchTarget(card.canonicalId, null)) },
                                )
                                .clip(shapes.pillShape)
                                .background(colors.elevated)
                                .border(1.dp, colors.border, shapes.pillShape)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                }
            }
        }

        // ── Results states ─────────────────────────────────────────────
        when (val current = results) {
            // With no search run yet, the body lists recent searches, if any, above an explanatory
            // card, and takes all remaining height.
            SearchResultsState.Idle -> {
                // The weight lets this list fill the space left under the field, pills and any
                // suggestions.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    // The history block is left out completely when there is no history, so the
                    // idle card moves to the top.
                    if (history.value.isNotEmpty()) {
                        // A fixed key keeps the block's identity stable as history entries are
                        // added.
                        item(key = "recent_searches_block") {
                            // Heading with the clear-all action, then the chips for recent searches.
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Section label above the history chips.
                                    Text(s.searchRecentTitle, color = colors.textSecondary, style = MaterialTheme.typography.labelLarge)
                                    Text(
                                        text = s.searchClearHistory,
                                        color = colors.accent,
                                        style = MaterialTheme.typography.labelLarge,
                                        modifier = Modifier
                                            .seemaFocusable(shape = shapes.pillShape, onClick = ClearHistoryAction(searchViewModel))
                                            .padding(horizontal = 8.dp, vertical = 4.dp),
                                    )
                                }
                                // Recent queries wrap over as many lines as they need.
                                FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    SearchHistoryChips(history, s, onReturnToRail, shapes, colors, searchViewModel)
                                }
                            }
                        }
                    }
                    // The explanatory card is always present in the idle state, with or without
                    // history above it.
                    item(key = "search_idle_card") {
                        // Full-width bordered card with the idle message.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(shapes.cardShape)
                                .background(colors.elevated)
                                .border(1.dp, colors.border, shapes.cardShape)
                                .padding(20.dp),
                        ) {
                            // Body text shown before any search has run.
                            Text(s.searchIdlePrompt, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
            is SearchResultsState.Searching -> {
                // While searching, a label and a shimmer row of placeholder posters take the body
                // space.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Status label shown above the shimmer.
                    Text(s.searchSearchingLabel, color = colors.textSecondary, style = MaterialTheme.typography.labelLarge)
                    // The shimmer is told whether the device is a TV so its placeholders can match
                    // the layout in use.
                    PosterRowShimmer(device.isTv)
                }
            }
            is SearchResultsState.Results -> {
                // The count comes from the size of the card list; it goes through isolateLtr
                // before the summary word is appended.
                val resultsCountLabel = isolateLtr(current.cards.size.toString()) + " " + s.searchResultsSummaryWord
                // The count label uses tabularNums on the labelMedium style; the view-mode pills sit
                // beside it.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(resultsCountLabel, style = MaterialTheme.typography.labelMedium.tabularNums(), color = colors.textSecondary, modifier = Modifier.weight(1f))
                    IconPill(viewMode == SearchViewMode.GRID, Icons.Rounded.GridView, s.searchViewGrid) {
                        searchViewModel.setViewMode(SearchViewMode.GRID)
                    }
                    IconPill(viewMode == SearchViewMode.ROWS_BY_SOURCE, Icons.Rounded.ViewAgenda, s.searchViewBySource) {
                        searchViewModel.setViewMode(SearchViewMode.ROWS_BY_SOURCE)
                    }
                }
                // Rail-based form factors get five columns and the rest get three; the same value
                // is used below to find the first column.
                val columns = if (device.formFactor.usesNavigationRail) 5 else 3
                if (viewMode == SearchViewMode.ROWS_BY_SOURCE) {
                    // One row of posters per source, under the source's name.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        contentPadding = PaddingValues(bottom = 24.dp),
                    ) {
                        items(current.sourceRows, key = { "src_row_${it.sourceKey}" }) { row ->
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(row.displayName, color = colors.textPrimary, style = MaterialTheme.typography.titleSmall)
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    itemsIndexed(row.cards, key = { idx, card -> "${row.sourceKey}_${card.canonicalId}#$idx" }) { index, card ->
                                        SeemaPosterCard(
                                            card = card,
                                            onClick = { onOpenDetails(DetailsLaunchTarget(card.canonicalId, null)) },
                                            onLongClick = { onOpenQuickPreview(card) },
                                            isStartEdgeItem = index == 0,
                                            onReturnToRail = onReturnToRail,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // In this mode the grid below is not shown.
                    return@Column
                }
                // The grid takes the remaining height after the count line, since it is a direct
                // child of the outer column.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys join the canonical id with the position, so two cards with the same id
                    // at positions 0 and 3 become "x#0" and "x#3" and stay unique.
                    itemsIndexed(current.cards, key = { idx, card -> "${card.canonicalId}#$idx" }) { index, card ->
                        SeemaPosterCard(
                            card = card,
                            onClick = { onOpenDetails(DetailsLaunchTarget(card.canonicalId, null)) },
                            onLongClick = { onOpenQuickPreview(card) },
                            width = Dp.Unspecified,
                            focusScopeKey = "search_results",
                            itemIndex = index,
                            focusMemory = focusMemory,
                            badgeOverrideText = SearchCatalogHelper.resolveCardSourceBadge(
                                card,
                                activeProviders.associate { it.internalName to it.displayName },
                                selectedSourceId,
                                activeProviders.associate { it.id to it.displayName },
                            ),
                            modifier = Modifier
                                // Left from the first column goes back to the navigation rail.
                                .onPreviewKeyEvent { event ->
                                    if (index % columns == 0 && event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                                        // A card is in the first column when its index is a
                                        // multiple of the column count: with five columns, indexes
                                        // 0, 5 and 10 qualify, and Left there returns to the rail.
                                        onReturnToRail()
                                        true
                                    } else {
                                        // Left from any other column is left to the grid's normal
                                        // focus movement.
                                        false
                                    }
                                },
                        )
                    }
                }
            }
            is SearchResultsState.Empty -> {
                // With no matches, a static card with a title and explanation replaces the body;
                // it has no weight, so it sits at the top of the free space.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shapes.cardShape)
                        .background(colors.elevated)
                        .border(1.dp, colors.border, shapes.cardShape)
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Headline text for the no-results state.
                    Text(s.searchNoResultsTitle, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    // Explanatory text under that headline.
                    Text(s.searchNoResultsBody, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }
            is SearchResultsState.Error -> {
                // The error card's border uses the error colour at half alpha to mark the failure.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shapes.cardShape)
                        .background(colors.elevated)
                        .border(1.dp, colors.error.copy(alpha = 0.5f), shapes.cardShape)
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Fixed headline for the error state.
                    Text(s.searchAllSourcesFailed, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    // The state's own message is shown under the fixed headline.
                    Text(current.message, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    // The retry button calls retrySearch, leaving the view model to choose how to
                    // run the search again.
                    Box(
                        modifier = Modifier
                            .seemaFocusable(shape = shapes.buttonShape, onClick = searchViewModel::retrySearch)
                            .clip(shapes.buttonShape)
                            .background(colors.accent)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    ) {
                        // Icon and label sit side by side inside the button.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The refresh icon has no content description; the retry text next to
                            // it names the action.
                            Icon(Icons.Rounded.Refresh, contentDescription = null, tint = colors.onAccent, modifier = Modifier.size(16.dp))
                            // The label uses the onAccent colour so it reads against the accent
                            // background.
                            Text(
                                s.retry,
                                style = MaterialTheme.typography.labelLarge,
                                color = colors.onAccent,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a focusable pill with an icon and a label that switches to accent colours when selected,
 * calling onClick on activation; the label is also used as the icon's content description.
 */
@Composable
private fun IconPill(
    selected: Boolean,
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    // Theme colours supply the selected and idle palettes.
    val colors = LocalSeemaColors.current
    // The pill shape is used for focus, clipping and the border.
    val shapes = LocalSeemaShapes.current
    // Modifier order matters: the focus and click area is set before clipping, background and
    // border, and the padding comes last so it pads the content inside the border.
    Row(
        modifier = Modifier
            .seemaFocusable(shape = shapes.pillShape, onClick = onClick)
            .clip(shapes.pillShape)
            .background(if (selected) colors.accent else colors.elevated)
            .border(1.dp, if (selected) colors.accent else colors.border, shapes.pillShape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The icon tint follows the same selected and idle rule as the text.
        Icon(
            icon,
            contentDescription = label,
            tint = if (selected) colors.onAccent else colors.textSecondary,
            modifier = Modifier.size(15.dp),
        )
        // The label is kept to one line so pills keep a uniform height.
        Text(
            label,
            color = if (selected) colors.onAccent else colors.textPrimary,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
