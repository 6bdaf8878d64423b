/*
 * Adapts a nullable Long flow into a Long flow, passing each null on as 0.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NullAsZeroFlow(
    private val source: Flow<Long?>
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(NullAsZeroCollector(collector))
    }
}
