/*
 * Exposes clearing the search view model's query as a no-argument callable.
 */
package com.evnovia.app.feature.tabs

import com.evnovia.app.feature.search.SearchViewModel

internal class ClearQueryAction(
    private val viewModel: SearchViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearQuery()
    }
}
