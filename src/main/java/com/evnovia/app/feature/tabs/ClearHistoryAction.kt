/*
 * Packages the search view model's history clearing as a no-argument function callers can invoke.
 */
package com.evnovia.app.feature.tabs

import com.evnovia.app.feature.search.SearchViewModel

internal class ClearHistoryAction(
    private val viewModel: SearchViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearHistory()
    }
}
