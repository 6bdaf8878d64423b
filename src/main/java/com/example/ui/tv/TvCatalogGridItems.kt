/*
 * Emits one TvMovieCard per catalog item into a lazy grid and builds each cell's click, focus and
 * D-pad callbacks. Cells share state through lastFocusedIndex, which both clicking and focusing
 * write, and through itemFocusRequesters, looked up by index for the cell itself and for any
 * navigation target. Moving to another index scrolls first and requests focus afterwards, inside
 * one launched coroutine.
 */
package com.example.ui.tv

import com.example.ui.screens.getFocusRequesterForIndex
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

import com.example.data.RezkaItem
import com.example.ui.RezkaViewModel
import com.example.ui.util.SeriesBadgeMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Grid cells of the TV catalog: one [TvMovieCard] per item, wired with click, focus
 * and D-pad navigation callbacks.
 */
internal fun LazyGridScope.tvCatalogGridItems(
    items: List<RezkaItem>,
    coroutineScope: CoroutineScope,
    gridState: LazyGridState,
    itemFocusRequesters: MutableMap<Int, FocusRequester>,
    resolvedGrid: ResolvedCardGrid,
    tvGridCols: Int,
    tvCardHeight: Dp,
    viewModel: RezkaViewModel,
    lastFocusedIndex: MutableState<Int>,
    onNavigateToDetail: (RezkaItem) -> Unit,
    sidebarFocusRequester: FocusRequester,
    seriesBadgeMode: State<SeriesBadgeMode>,
    loadingMovieId: State<String?>,
    searchInput: MutableState<String>,
    categoryDropdownFocusRequester: FocusRequester,
) {
    // navigateToItem ignores targets outside items.indices, so an index of -1 or items.size does
    // nothing.
    itemsIndexed(items) { index, movie ->
        // Scrolls to another card of the grid and moves focus onto it
        val navigateToItem: (Int) -> Unit = remember(items, coroutineScope, gridState, itemFocusRequesters) {
            { targetIndex: Int ->
                if (targetIndex in items.indices) {
                    coroutineScope.launch {
                        // animateScrollToItem suspends until the scroll ends, so focus is
                        // requested only once the target cell has been scrolled into view; a lazy
                        // grid composes only the cells it shows.
                        gridState.animateScrollToItem(targetIndex)
                        getFocusRequesterForIndex(itemFocusRequesters, targetIndex).requestFocusSafe()
                    }
                }
            }
        }

        val badgeMode = seriesBadgeMode.value
        // Only the card whose id equals loadingMovieId shows the loading state.
        val isLoading = movie.id == loadingMovieId.value
        val focusRequester = getFocusRequesterForIndex(itemFocusRequesters, index)

        // searchInput is read when the click happens rather than when the lambda is built, so it
        // is not a remember key.
        val onClick: () -> Unit = remember(viewModel, movie, index, lastFocusedIndex, onNavigateToDetail) {
            {
                // A query of only whitespace counts as blank, so no search click is recorded for
                // it.
                if (searchInput.value.isNotBlank()) {
                    viewModel.recordSearchClicked(movie)
                }
                // Remember which card was clicked so focus can return to it after going back
                lastFocusedIndex.value = index
                onNavigateToDetail(movie)
            }
        }

        // Focus also updates lastFocusedIndex, so it tracks the last focused card even when
        // nothing is clicked.
        val onFocus: () -> Unit = remember(lastFocusedIndex, index, viewModel, movie) {
            {
                lastFocusedIndex.value = index
                viewModel.setFocusedItem(movie)
            }
        }

        val onNavigateUp: () -> Unit = remember {
            { categoryDropdownFocusRequester.requestFocusSafe() }
        }

        val onNavigateLeft: () -> Unit = remember(sidebarFocusRequester) {
            { sidebarFocusRequester.requestFocusSafe() }
        }

        TvMovieCard(
            item = movie,
            index = index,
            totalItems = items.size,
            colCount = tvGridCols,
            cardHeight = tvCardHeight,
            estimatedCardWidth = resolvedGrid.estimatedCardWidth,
            seriesBadgeMode = badgeMode,
            isLoading = isLoading,
            onClick = onClick,
            onFocused = onFocus,
            onNavigateToIndex = navigateToItem,
            focusRequester = focusRequester,
            onNavigateUp = onNavigateUp,
            onNavigateLeft = onNavigateLeft,
        )
    }
}
