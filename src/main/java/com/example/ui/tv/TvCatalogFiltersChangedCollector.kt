/*
 * On each Unit emission it collects, resets the catalog position. The grid jumps to the first item
 * with zero offset, the local focused index returns to 0, and the view model's stored focused item
 * is cleared.
 */
package com.example.ui.tv

import androidx.compose.foundation.lazy.grid.LazyGridState
import com.example.ui.RezkaViewModel

internal class TvCatalogFiltersChangedCollector(
    private val gridState: LazyGridState,
    private val viewModel: RezkaViewModel,
    private val lastFocusedIndex: androidx.compose.runtime.MutableState<Int>
) : kotlinx.coroutines.flow.FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        gridState.scrollToItem(0, 0)
        lastFocusedIndex.value = 0
        viewModel.clearTvCatalogFocusedItem()
    }
}
