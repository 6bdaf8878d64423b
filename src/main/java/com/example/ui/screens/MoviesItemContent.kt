/*
 * Draws one movie grid cell: takes the item at the index and hands RezkaItemCard a click callback,
 * a loading flag, the index's focus requester and a navigate callback that scrolls the grid if
 * needed, then requests focus, inside the supplied coroutine scope.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.example.data.RezkaItem
import com.example.ui.tv.requestFocusSafe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MoviesItemContent(
    private val items: List<RezkaItem>,
    private val displayedItems: List<RezkaItem>,
    private val coroutineScope: CoroutineScope,
    private val tvGridState: LazyGridState,
    private val itemFocusRequesters: Map<Int, FocusRequester>,
    private val onNavigateToDetail: (RezkaItem) -> Unit,
    private val loadingMovieId: State<String?>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyGridItemScope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Keyed on these inputs only; the target index arrives as an argument, so the lambda needs
        // no per-cell key.
        val navigateToItem = remember(displayedItems, coroutineScope, tvGridState, itemFocusRequesters) {
            { targetIndex: Int ->
                val sz = displayedItems.size
                if (sz > 0) {
                    // Out-of-range targets are pinned to the ends: with 12 displayed items, 15
                    // becomes 11 and -1 becomes 0; an empty list does nothing.
                    val clamped = targetIndex.coerceIn(0, sz - 1)
                    coroutineScope.launch {
                        try {
                            val layoutInfo = tvGridState.layoutInfo
                            // Scrolls only when the target cell is not already visible, so moving
                            // between visible cells keeps the grid still.
                            if (layoutInfo.visibleItemsInfo.none { it.index == clamped }) {
                                tvGridState.scrollToItem(clamped)
                            }
                        } catch (e: Exception) {
                            // Scroll failures are ignored; focus is still requested
                        }
                        // Runs after scrollToItem returns in the same coroutine, so focus follows
                        // a finished scroll.
                        requestFocusSafe(getFocusRequesterForIndex(itemFocusRequesters, clamped))
                    }
                }
            }
        }
        val onNavigateToDetailClick = remember(onNavigateToDetail, item) { { onNavigateToDetail(item) } }
        val totalItems = displayedItems.size
        val isLoading = item.id == loadingMovieId.value
        val focusRequester = getFocusRequesterForIndex(itemFocusRequesters, index)
        RezkaItemCard(
            item = item,
            onClick = onNavigateToDetailClick,
            columns = 5,
            index = index,
            totalItems = totalItems,
            isLoading = isLoading,
            focusRequester = focusRequester,
            onNavigate = navigateToItem
        )
    }
}
