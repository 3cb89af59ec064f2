/*
 * Acts as a hand-written map step: collecting it collects the upstream bootstrap state flow and
 * emits each state's entitlements through EntitlementsCollector.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.bootstrap.SeemaEntitlementsDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EntitlementsFlow(
    private val upstream: Flow<BootstrapUiState>,
) : Flow<SeemaEntitlementsDto> {
    override suspend fun collect(collector: FlowCollector<SeemaEntitlementsDto>) {
        upstream.collect(EntitlementsCollector(collector))
    }
}
