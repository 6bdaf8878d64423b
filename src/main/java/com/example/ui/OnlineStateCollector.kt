/*
 * Reacts to connectivity values: each false emission loads the offline catalog, and true emissions
 * do nothing.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

internal class OnlineStateCollector(private val viewModel: RezkaViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) viewModel.loadOfflineCatalog()
    }
}
