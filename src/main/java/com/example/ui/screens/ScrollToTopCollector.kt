/*
 * Flow collector that scrolls the grid to the first item, at zero offset, on every emission.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.flow.FlowCollector

class ScrollToTopCollector(private val gridState: LazyGridState) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        gridState.scrollToItem(0, 0)
    }
}
