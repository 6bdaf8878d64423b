/*
 * Renders one card of a lazy grid from the data held in the constructor. invoke picks the item at
 * the given index, builds remembered callback objects for clicks, grid navigation and left and
 * right focus moves, and passes them to RezkaItemCard along with layout and badge settings.
 * Loading, badge mode and the item count are read from Compose State and a SnapshotStateList
 * inside invoke, so the card recomposes when any of them changes. Focus requesters are only handed
 * over in TV mode.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import com.example.data.RezkaItem
import com.example.ui.tv.ResolvedCardGrid
import com.example.ui.util.SeriesBadgeMode
import kotlinx.coroutines.CoroutineScope

/**
 * Содержимое одного item в ленивой сетке.
 */
class ThematicListItemContent(
    private val items: List<RezkaItem>,
    private val loadedItems: SnapshotStateList<RezkaItem>,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
    private val itemFocusRequesters: Map<Int, FocusRequester>,
    private val resolvedGrid: ResolvedCardGrid,
    private val isTvMode: Boolean,
    private val onNavigateToDetail: (RezkaItem) -> Unit,
    private val columnsCount: Int,
    private val cardHeight: Dp,
    private val isCollection: Boolean,
    private val seriesBadgeMode: State<SeriesBadgeMode>,
    private val loadingMovieId: State<String?>,
    private val sectionFocusRequester: FocusRequester,
    private val backFocusRequester: FocusRequester,
) {
    /**
     * Renders the card at index; index must be a valid position in items.
     */
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // NavigateToItem is rebuilt only when one of these four keys changes, so the same instance
        // survives ordinary recompositions.
        val navigateToItem = remember(loadedItems, coroutineScope, gridState, itemFocusRequesters) {
            NavigateToItem(loadedItems, coroutineScope, gridState, itemFocusRequesters)
        }
        // The total is taken from loadedItems rather than items. Reading its size inside
        // composition makes the card recompose whenever that list grows or shrinks.
        val itemsCount = loadedItems.size
        val estimatedCardWidth = resolvedGrid.estimatedCardWidth
        val seriesBadgeDisplayMode = seriesBadgeMode.value
        // Only the card whose id equals the current loadingMovieId shows loading. For example, a
        // value of "42" flags just the item with id "42".
        val isMovieLoading = item.id == loadingMovieId.value
        // Outside TV mode the card gets a null focus requester.
        val focusRequester = if (isTvMode) {
            getFocusRequesterForIndex(itemFocusRequesters, index)
        } else null
        // The remember is keyed on item, so a slot that is reused for a different item gets a
        // click action bound to that new item.
        val onClickCallback = remember(onNavigateToDetail, item) {
            NavigateToDetailAction(onNavigateToDetail, item)
        }
        // The right-move target depends on isCollection, so the action is rebuilt whenever that
        // flag flips.
        val onMoveRightCallback = remember(isCollection) {
            FocusSectionOrBack(isCollection, sectionFocusRequester, backFocusRequester)
        }
        // The left move always targets backFocusRequester. With no keys, this action is created
        // once per slot.
        val onMoveLeftCallback = remember {
            FocusBack(backFocusRequester)
        }
        RezkaItemCard(
            item = item,
            onClick = onClickCallback,
            columns = columnsCount,
            cardHeight = cardHeight,
            estimatedCardWidth = estimatedCardWidth,
            seriesBadgeMode = seriesBadgeDisplayMode,
            index = index,
            totalItems = itemsCount,
            isLoading = isMovieLoading,
            focusRequester = focusRequester,
            onNavigate = navigateToItem,
            onMoveRightOverride = onMoveRightCallback,
            onMoveLeftOverride = onMoveLeftCallback
        )
    }
}
