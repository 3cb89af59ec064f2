/*
 * Captures a media-type filter and applies it to the search view model when invoked.
 */
package com.evnovia.app.feature.tabs

import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.feature.search.SearchViewModel

internal class SetMediaTypeAction(
    private val searchViewModel: SearchViewModel,
    private val typeFilter: SeemaMediaType?
) : () -> Unit {
    override fun invoke() {
        searchViewModel.setMediaTypeFilter(typeFilter)
    }
}
