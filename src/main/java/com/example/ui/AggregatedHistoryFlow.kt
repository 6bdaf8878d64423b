/*
 * Wraps a watch-history flow so that each collection subscribes to the source and routes every
 * emitted list through AggregatedHistoryCollector.
 */
package com.example.ui

import com.example.data.AggregatedHistoryItem
import com.example.data.WatchHistoryEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AggregatedHistoryFlow(
    private val source: Flow<List<WatchHistoryEntity>>,
    private val viewModel: RezkaViewModel
) : Flow<List<AggregatedHistoryItem>> {
    override suspend fun collect(collector: FlowCollector<List<AggregatedHistoryItem>>) {
        source.collect(AggregatedHistoryCollector(collector, viewModel))
    }
}
