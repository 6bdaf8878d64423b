/*
 * Turns a requested grid index into a focus move. The index is clamped to the current item list,
 * and the scroll-and-focus work runs in a coroutine launched on the supplied scope.
 */
package com.example.ui.tv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester
import com.example.data.CollectionsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GridItemNavigator(
    private val cState: CollectionsState,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
    private val itemFocusRequesters: MutableMap<Int, FocusRequester>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Precondition: cState must be CollectionsState.Success, because the cast is unchecked.
        val itemCount = (cState as CollectionsState.Success).items.size
        // An empty list launches nothing, which also keeps coerceIn from getting the invalid range
        // 0..-1.
        if (itemCount > 0) {
            // With 10 items, -1 becomes 0 and 15 becomes 9.
            val clampedIndex = index.coerceIn(0, itemCount - 1)
            coroutineScope.launch {
                focusGridItem(gridState, clampedIndex, itemFocusRequesters)
            }
        }
    }
}
