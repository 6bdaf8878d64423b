/*
 * Callable that clamps a requested index into the loaded list's bounds and launches a coroutine
 * that scrolls to that item and focuses it.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import com.example.data.RezkaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NavigateToItem(
    private val loadedItems: SnapshotStateList<RezkaItem>,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
    private val itemFocusRequesters: Map<Int, FocusRequester?>
) : (Int) -> Unit {
    private fun navigate(index: Int) {
        val total = loadedItems.size
        // An empty list does nothing, since coerceIn(0, -1) would throw.
        if (total > 0) {
            // With 10 items, index -3 becomes 0 and index 15 becomes 9.
            val clamped = index.coerceIn(0, total - 1)
            coroutineScope.launch { scrollToItemAndFocus(gridState, clamped, itemFocusRequesters) }
        }
    }

    override fun invoke(index: Int) {
        navigate(index)
    }
}
