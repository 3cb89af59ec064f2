/*
 * A no-argument action that opens the sheet for one fixed feed section, wrapping the section as an
 * SduiSection target.
 */
package com.evnovia.app.feature.tabs

import com.evnovia.app.core.bootstrap.HomeSectionDto
import com.evnovia.app.feature.home.HomeSectionSheetTarget

internal class FeedOpenSectionSheetLambda(val onOpenSectionSheet: (HomeSectionSheetTarget) -> Unit, val section: HomeSectionDto) : Function0<Unit> {
    override fun invoke() {
        onOpenSectionSheet(HomeSectionSheetTarget.SduiSection(section))
    }
}
