/*
 * Runs a quick search over title variants built from the request and shows one of four states:
 * loading, error, no results, or a list of cards with source badges. The screen keeps its search
 * state in remembered MutableState holders and passes them by reference to triggerSearch, which
 * writes them from a coroutine while the body reads them back. The first variant is searched on
 * entry, and clicking a pill starts a search for that pill's variant. A shared sequence counter
 * lets a search write its outcome only while it is still the newest one.
 */
package com.evnovia.app.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.QuickSearchRequest
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.PosterRowShimmer
import com.evnovia.app.feature.components.SeemaPosterCard
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Searches every active source for the title variants of [request] and lists the matches with
 * their source badges; choosing a card hands it to [onSelectCard].
 */
@Composable
fun QuickSearchScreen(
    request: QuickSearchRequest,
    viewModel: SearchViewModel,
    onClose: () -> Unit,
    onSelectCard: (UnifiedMediaCard) -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val s = LocalSeemaStrings.current
    val device = LocalSeemaDevice.current
    val scope = rememberCoroutineScope()
    // Only the variant list is keyed on request. The state holders below are remembered without
    // keys, so a new request keeps the old results and counter until the next search overwrites
    // them.
    val variants = remember(request) { SearchCatalogHelper.buildQuickSearchVariants(request) }
    val activeQuery = remember { mutableStateOf("") }
    val searchJob = remember { mutableStateOf<Job?>(null) }
    // Counts the searches started. Each search takes the next value and checks it before writing,
    // so the count only has to grow; it never has to match a particular job.
    val requestSeq = remember { mutableStateOf(0) }
    // Before any search runs, for example when the variant list is empty, loading is false, the
    // error is null and the results are empty, so the no-results message shows.
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val results = remember { mutableStateOf<List<UnifiedMediaCard>>(emptyList()) }
    val displayNames = remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // The first variant is searched as soon as the screen opens.
    LaunchedEffect(request) {
        // The search coroutine is launched in the composition scope, not in this effect, so the
        // effect ends at once. A new request therefore does not cancel the running search;
        // triggerSearch cancels the previous job itself.
        variants.firstOrNull()?.let { first ->
            triggerSearch(scope, activeQuery, searchJob, requestSeq, isLoading, errorMessage, viewModel, results, displayNames, first)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .padding(horizontal = if (device.isTv) 28.dp else 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(s.quickSearchTitle, color = colors.textPrimary, style = MaterialTheme.typography.headlineSmall)
                Text(s.quickSearchSubtitle, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            Box(
                modifier = Modifier
                    .seemaFocusable(shape = shapes.pillShape, onClick = onClose)
                    .clip(shapes.pillShape)
                    .background(colors.elevated)
                    .padding(10.dp),
            ) {
                Icon(Icons.Rounded.Close, contentDescription = s.close, tint = colors.textPrimary, modifier = Modifier.size(20.dp))
            }
        }

        // One pill per query variant; the selected one is the query on screen.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys are built from the variant text, so the variants must be distinct strings for
            // the lazy row to key them uniquely.
            items(variants, key = { "variant_$it" }) { variant ->
                val selected = activeQuery.value == variant
                Text(
                    text = variant,
                    color = if (selected) colors.onAccent else colors.textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    modifier = Modifier
                        .seemaFocusable(
                            shape = shapes.pillShape,
                            onClick = TriggerSearch(
                                variant, scope, activeQuery, searchJob, requestSeq, isLoading, errorMessage,
                                viewModel, results, displayNames,
                            ),
                        )
                        .clip(shapes.pillShape)
                        .background(if (selected) colors.accent else colors.elevated)
                        .border(1.dp, if (selected) colors.accent else colors.border, shapes.pillShape)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }

        // Copied to a local so the non-null check in the when branch smart-casts it to String for
        // the Text below.
        val error = errorMessage.value
        // Branch order sets the priority: loading hides any older error or results, and an error
        // hides results left by an earlier search. Switching variants after a failure shows the
        // shimmer, because triggerSearch clears the error and sets loading before it launches.
        when {
            isLoading.value -> {
                Text(s.searchSearchingLabel, color = colors.textSecondary, style = MaterialTheme.typography.labelLarge)
                PosterRowShimmer(device.isTv)
            }
            error != null -> {
                Text(s.searchAllSourcesFailed, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
                Text(error, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // Reached when the newest search finished with an empty list, or when no search has
            // run yet.
            results.value.isEmpty() -> {
                Text(s.searchNoResultsTitle, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
                Text(s.searchNoResultsBody, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // The index is appended because two cards can share a canonicalId. For example,
                // "abc#0" and "abc#2" are still distinct keys.
                itemsIndexed(results.value, key = { idx, card -> "${card.canonicalId}#$idx" }) { _, card ->
                    // The badges name each source once, by its display name when it has one.
                    val sourceNames = card.sourceBindings
                        .map { displayNames.value[it.sourceKey] ?: it.sourceKey }
                        .distinct()
                    // Takes the highest confidence among the card's bindings and scales it to a
                    // whole percent. Scores 0.874 and 0.6 give 87, and a card with no bindings
                    // gives 0.
                    val confidencePct = ((card.sourceBindings.maxOfOrNull { it.confidenceScore } ?: 0.0) * 100).roundToInt()
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        SeemaPosterCard(card = card, onClick = SelectCard(onSelectCard, card))
                        FlowRow(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // invoke() is a member of SourceBadges, so with brings the new
                            // instance into scope as the receiver for the call.
                            with(SourceBadges(shapes, colors, sourceNames, s, confidencePct, card)) { invoke() }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Searches [variant] on every active source. A newer search cancels this one, and only the
 * latest request may write the results, the error or the loading flag.
 */
internal fun triggerSearch(
    scope: CoroutineScope,
    activeQuery: MutableState<String>,
    searchJob: MutableState<Job?>,
    requestSeq: MutableState<Int>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    searchViewModel: SearchViewModel,
    results: MutableState<List<UnifiedMediaCard>>,
    displayNames: MutableState<Map<String, String>>,
    variant: String,
) {
    activeQuery.value = variant
    // Cancelling the old job stops it at its next suspension point. A job that has already resumed
    // past runQuickSearch is held back by the sequence check instead.
    searchJob.value?.cancel()
    // The counter is bumped before launch, so the new coroutine captures its own seq value to
    // compare against later.
    val seq = requestSeq.value + 1
    requestSeq.value = seq
    isLoading.value = true
    errorMessage.value = null
    // Jobs in the composition scope are cancelled when the screen leaves composition.
    searchJob.value = scope.launch {
        try {
            val (cards, names) = searchViewModel.runQuickSearch(variant)
            if (requestSeq.value == seq) {
                results.value = cards
                displayNames.value = names
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not reported as an error. On the JVM, kotlinx
            // coroutines uses this same exception type.
            throw e
        } catch (e: Exception) {
            // A failure with no message shows the exception's simple class name, for example
            // "IOException". Results from an earlier search are left in place, but the error
            // branch hides them.
            if (requestSeq.value == seq) errorMessage.value = e.message ?: e.javaClass.simpleName
        } finally {
            // A superseded search skips this step. If search 1 is replaced by search 2, search 1's
            // finally sees 2 != 1 and leaves loading true for search 2.
            if (requestSeq.value == seq) isLoading.value = false
        }
    }
}
