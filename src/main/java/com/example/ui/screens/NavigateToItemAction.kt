/*
 * Moves focus to a grid item by index, launching a coroutine that scrolls the grid only when the
 * item is not among the visible items, then requests focus on that index's requester.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester
import com.example.ui.tv.requestFocusSafe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NavigateToItemAction(
    private val displayedItems: List<*>,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
    private val itemFocusRequesters: Map<Int, FocusRequester>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // An empty list has no index to clamp to, so nothing happens.
        if (displayedItems.isEmpty()) return
        // For example, 12 with 10 items becomes 9, and -1 becomes 0.
        val safeIndex = index.coerceIn(0, displayedItems.lastIndex)
        coroutineScope.launch {
            try {
                val isVisible = gridState.layoutInfo.visibleItemsInfo.any { it.index == safeIndex }
                if (!isVisible) {
                    gridState.scrollToItem(safeIndex)
                }
            } catch (e: Exception) {
                // A failed scroll still falls through to the focus request
            }
            requestFocusSafe(getFocusRequesterForIndex(itemFocusRequesters, safeIndex))
        }
    }
}
