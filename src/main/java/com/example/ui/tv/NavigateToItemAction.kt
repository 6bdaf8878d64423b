/*
 * Focus action for a grid of RezkaItem: it clamps the requested index, scrolls that cell into view
 * if needed, then focuses it.
 */
package com.example.ui.tv

import com.example.ui.screens.getFocusRequesterForIndex
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester

import com.example.data.RezkaItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class NavigateToItemAction(
    private val items: List<RezkaItem>,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
    private val itemFocusRequesters: Map<Int, FocusRequester>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        if (items.isEmpty()) return
        // With 10 items, 12 becomes 9 and -1 becomes 0.
        val safeIndex = index.coerceIn(0, items.size - 1)
        coroutineScope.launch {
            try {
                // scrollToItem suspends, so focus is requested only after the scroll. If the
                // scroll fails, the error is ignored and focus is still attempted.
                val isVisible = gridState.layoutInfo.visibleItemsInfo.any { it.index == safeIndex }
                if (!isVisible) gridState.scrollToItem(safeIndex)
            } catch (e: Exception) {}
            getFocusRequesterForIndex(index = safeIndex, itemFocusRequesters = itemFocusRequesters)
                .requestFocusSafe()
        }
    }
}
