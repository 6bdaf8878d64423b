/*
 * Brings the grid cell at a given index into view and then focuses it. It scrolls only when that
 * index is not among the visible items, and it requests focus even when scrolling throws.
 */
package com.example.ui.tv

import com.example.ui.screens.getFocusRequesterForIndex
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusGridItem(
    gridState: LazyGridState,
    clampedIndex: Int,
    itemFocusRequesters: MutableMap<Int, FocusRequester>
) {
    try {
        val isVisible = gridState.layoutInfo.visibleItemsInfo.any { it.index == clampedIndex }
        if (!isVisible) {
            gridState.scrollToItem(clampedIndex)
        }
    } catch (e: Exception) {
        // Ошибки прокрутки игнорируем, фокус запрашиваем в любом случае.
    }
    requestFocusSafe(getFocusRequesterForIndex(itemFocusRequesters, clampedIndex))
}
