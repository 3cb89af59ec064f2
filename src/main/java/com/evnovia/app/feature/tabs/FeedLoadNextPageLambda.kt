/*
 * Binds one feed section to the load-next-page callback so it can be fired later with no
 * arguments.
 */
package com.evnovia.app.feature.tabs

import com.evnovia.app.core.bootstrap.HomeSectionDto

internal class FeedLoadNextPageLambda(val onLoadNextPage: (HomeSectionDto) -> Unit, val section: HomeSectionDto) : Function0<Unit> {
    override fun invoke() {
        onLoadNextPage(section)
    }
}
