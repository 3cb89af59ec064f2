package com.evnovia.app.feature.tabs

import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.merge.UnifiedMediaCard

/**
 * "Quick preview" handler. Wraps [onOpenQuickPreview], passing `(card, null)`
 * since no history item is attached.
 */
internal class CardQuickPreviewOpener(
    private val onOpenQuickPreview: (UnifiedMediaCard, GuestHistoryItemDto?) -> Unit,
) : (UnifiedMediaCard) -> Unit {
    override fun invoke(card: UnifiedMediaCard) {
        // Grid cards carry no history item, so the second argument is always null.
        onOpenQuickPreview(card, null)
    }
}
