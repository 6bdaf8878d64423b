/*
 * Commits the typed search text to the view model while the grid is scrolling, and skips blank
 * input. Nothing happens when the grid is idle.
 */
package com.example.ui.tv

import androidx.compose.foundation.lazy.grid.LazyGridState
import com.example.ui.RezkaViewModel

internal suspend fun tvCatalogSearchCommitOnScroll(
    gridState: LazyGridState,
    viewModel: RezkaViewModel,
    searchInput: androidx.compose.runtime.MutableState<String>
) {
    if (gridState.isScrollInProgress && searchInput.value.isNotBlank()) {
        viewModel.commitSearchQuery(searchInput.value)
    }
}
