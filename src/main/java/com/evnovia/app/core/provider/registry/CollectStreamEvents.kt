/*
 * Merges links from every provider into one caller-owned pool, using a shared counter to know when
 * all providers have finished.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.provider.model.ProviderStreamLink

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.Channel

// Drains stream events until every pending provider has reported completion.
private suspend fun CollectStreamEvents(
    remaining: Ref.IntRef,
    eventChannel: Channel<UnifiedCatalogClient.StreamChannelEvent>,
    initialPool: ArrayList<ProviderStreamLink>,
) {
    // Starting at 2, the loop ends on the second ProviderDone, however many Links events arrive in
    // between.
    while (remaining.element > 0) {
        when (val ev = eventChannel.receive()) {
            is UnifiedCatalogClient.StreamChannelEvent.Links -> initialPool.addAll(ev.links)
            UnifiedCatalogClient.StreamChannelEvent.ProviderDone -> remaining.element--
        }
    }
}
