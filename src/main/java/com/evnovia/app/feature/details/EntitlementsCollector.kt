/*
 * Passes each bootstrap UI state downstream as only its config's entitlements, which is how
 * EntitlementsFlow maps one flow onto another.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.bootstrap.SeemaEntitlementsDto
import kotlinx.coroutines.flow.FlowCollector

internal class EntitlementsCollector(
    private val collector: FlowCollector<SeemaEntitlementsDto>,
) : FlowCollector<BootstrapUiState> {
    override suspend fun emit(value: BootstrapUiState) {
        collector.emit(value.config.entitlements)
    }
}
