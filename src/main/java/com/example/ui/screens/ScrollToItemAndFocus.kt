/*
 * Scrolls the grid to an index only when that item is off screen, then requests focus on that
 * index's requester.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester
import com.example.ui.tv.requestFocusSafe

internal suspend fun scrollToItemAndFocus(
    gridState: LazyGridState,
    clampedIndex: Int,
    itemFocusRequesters: Map<Int, FocusRequester?>
) {
    try {
        // Scroll only when the target item is not already on screen
        val isVisible = gridState.layoutInfo.visibleItemsInfo.any { it.index == clampedIndex }
        if (!isVisible) {
            gridState.scrollToItem(clampedIndex)
        }
    } catch (_: Exception) {
    }
    // Focus is still requested if scrolling threw, because the catch above swallows scroll errors.
    requestFocusSafe(getFocusRequesterForIndex(itemFocusRequesters, clampedIndex))
}
