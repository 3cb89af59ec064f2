/*
 * Holds one stream link, so calling this no-argument click callback passes that link to the
 * selection handler.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.provider.model.ProviderStreamLink

private class DownloadQualitySheetLinkClick(
    private val onSelectLink: (ProviderStreamLink) -> Unit,
    private val link: ProviderStreamLink,
) : () -> Unit {
    override fun invoke() {
        onSelectLink(link)
    }
}
