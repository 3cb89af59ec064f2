/*
 * Captures one section so that a no-argument retry action reruns the retry callback for that
 * section.
 */
package com.evnovia.app.feature.tabs

import com.evnovia.app.core.bootstrap.HomeSectionDto

internal class FeedRetrySectionLambda(val onRetrySection: (HomeSectionDto) -> Unit, val section: HomeSectionDto) : Function0<Unit> {
    override fun invoke() {
        onRetrySection(section)
    }
}
