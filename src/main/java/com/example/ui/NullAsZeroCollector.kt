package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a non-null Long collector so downstream never receives null.
 */
class NullAsZeroCollector(
    private val collector: FlowCollector<Long>
) : FlowCollector<Long?> {
    // Null values are passed on as 0
    override suspend fun emit(value: Long?) {
        collector.emit(value ?: 0L)
    }
}
