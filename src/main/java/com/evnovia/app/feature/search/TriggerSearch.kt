/*
 * Captures a search variant, a coroutine scope and the screen's shared mutable search state, and
 * exposes them as a no-argument function that forwards everything to triggerSearch. Each state
 * holder is passed by reference. triggerSearch therefore works on the same holders the screen
 * reads.
 */
package com.evnovia.app.feature.search

import androidx.compose.runtime.MutableState
import com.evnovia.app.core.merge.UnifiedMediaCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Runs [triggerSearch] for the given search variant.
 */
internal class TriggerSearch(
    private val variant: String,
    private val scope: CoroutineScope,
    private val activeQuery: MutableState<String>,
    private val searchJob: MutableState<Job?>,
    private val requestSeq: MutableState<Int>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val searchViewModel: SearchViewModel,
    private val results: MutableState<List<UnifiedMediaCard>>,
    private val displayNames: MutableState<Map<String, String>>,
) : () -> Unit {
    /**
     * Every invocation makes a fresh triggerSearch call with the same captured holders.
     */
    override fun invoke() = triggerSearch(
        scope = scope,
        activeQuery = activeQuery,
        searchJob = searchJob,
        requestSeq = requestSeq,
        isLoading = isLoading,
        errorMessage = errorMessage,
        searchViewModel = searchViewModel,
        results = results,
        displayNames = displayNames,
        variant = variant,
    )
}
