/*
 * Adapts a one-argument card callback to the quick-preview callback, and always passes null as the
 * history item.
 */
package com.evnovia.app.feature.tabs

import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.merge.UnifiedMediaCard

internal class FeedQuickPreviewLambda(val onOpenQuickPreview: (UnifiedMediaCard, GuestHistoryItemDto?) -> Unit) : Function1<UnifiedMediaCard, Unit> {
    override fun invoke(card: UnifiedMediaCard) {
        onOpenQuickPreview(card, null)
    }
}
