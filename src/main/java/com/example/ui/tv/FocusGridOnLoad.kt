/*
 * Moves focus into the grid from the current layout. It prefers the last focused cell, then the
 * first visible one, then index 0.
 */
package com.example.ui.tv

import com.example.ui.screens.getFocusRequesterForIndex
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusGridOnLoad(
    gridState: LazyGridState,
    lastFocusedIndex: MutableState<Int>,
    itemFocusRequesters: Map<Int, FocusRequester>
) {
    val layoutInfo = gridState.layoutInfo
    val visibleItems = layoutInfo.visibleItemsInfo
    val visibleIndices = visibleItems.map { it.index }

    // Example: if cells 6 to 14 are visible, a last focus of 9 gives 9 and a last focus of 2 gives
    // 6. An empty layout gives 0.
    val indexToFocus = when {
        visibleIndices.contains(lastFocusedIndex.value) ->
            lastFocusedIndex.value
        visibleIndices.isNotEmpty() ->
            gridState.firstVisibleItemIndex
        else -> 0
    }

    // If the first request throws, focus falls back to index 0, and a second failure is ignored.
    try {
        getFocusRequesterForIndex(index = indexToFocus, itemFocusRequesters = itemFocusRequesters)
            .requestFocusSafe()
    } catch (e: Exception) {
        // Odak verilemezse ilk öğeye dön
        try {
            getFocusRequesterForIndex(index = 0, itemFocusRequesters = itemFocusRequesters).requestFocusSafe()
        } catch (e1: Exception) {}
    }
}
