/*
 * Renders one RezkaItem card per lazy grid index. Each call reads the item by index, reuses a
 * remembered navigation action over displayedItems and a remembered click action, and passes the
 * layout, series badge mode and loading flag to RezkaItemCard. Reading the two State values here
 * makes the cell recompose when either value changes.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp

import com.example.data.RezkaItem
import com.example.ui.RezkaViewModel
import com.example.ui.tv.ResolvedCardGrid
import com.example.ui.util.SeriesBadgeMode

import kotlinx.coroutines.CoroutineScope

class CatalogGridRezkaItemContent(
    private val items: List<RezkaItem>,
    private val displayedItems: List<RezkaItem>,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
    private val itemFocusRequesters: Map<Int, FocusRequester>,
    private val resolvedGrid: ResolvedCardGrid,
    private val viewModel: RezkaViewModel,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val onNavigateToDetail: (RezkaItem) -> Unit,
    private val columnsCount: Int,
    private val cardHeight: Dp,
    private val seriesBadgeModeState: State<SeriesBadgeMode>,
    private val loadingMovieId: State<String?>,
    private val searchInputState: MutableState<String>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The card comes from items, while totalItems and navigation use displayedItems, so an
        // index is assumed to mean the same card in both lists.
        val item = items[index]
        // Rebuilt only when the displayed list, scope, grid state or focus map changes; it is
        // handed to the card as onNavigate.
        val navigateToItem = remember(displayedItems, coroutineScope, gridState, itemFocusRequesters) {
            NavigateToItemAction(displayedItems, coroutineScope, gridState, itemFocusRequesters)
        }
        val estimatedCardWidth = resolvedGrid.estimatedCardWidth
        val seriesBadgeMode = seriesBadgeModeState.value
        // Only the card whose id equals the current loadingMovieId shows its loading state.
        val isOpeningLoadingThisCard = item.id == loadingMovieId.value
        val itemFocusRequester = getFocusRequesterForIndex(itemFocusRequesters, index)
        // searchInputState is not a key, so a new state object alone does not rebuild the click
        // action.
        val onCardActions = remember(viewModel, keyboardController, focusManager, onNavigateToDetail, item) {
            OnItemSelectedAction(viewModel, keyboardController, focusManager, onNavigateToDetail, item, searchInputState)
        }
        RezkaItemCard(
            item = item,
            onClick = onCardActions,
            columns = columnsCount,
            cardHeight = cardHeight,
            estimatedCardWidth = estimatedCardWidth,
            seriesBadgeMode = seriesBadgeMode,
            index = index,
            totalItems = displayedItems.size,
            isLoading = isOpeningLoadingThisCard,
            focusRequester = itemFocusRequester,
            onNavigate = navigateToItem
        )
    }
}
