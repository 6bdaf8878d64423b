/*
 * Draws one cell of the collections grid: it picks the CollectionItem at the given index and shows
 * it as a CollectionCard with remote-control actions attached. The navigator and the select, up
 * and left actions are remembered, so recomposition reuses them until their keys change. Card
 * focus and GridItemNavigator both take the shared itemFocusRequesters map.
 */
package com.example.ui.tv

import com.example.ui.screens.getFocusRequesterForIndex
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.example.data.CollectionItem
import com.example.data.CollectionsState
import com.example.ui.RezkaViewModel
import com.example.ui.screens.CollectionCard

import kotlinx.coroutines.CoroutineScope

// Koleksiyon grid öğesi: her CollectionItem için bir CollectionCard çizer
internal class CatalogItemsContent(
    private val items: List<CollectionItem>,
    private val cState: CollectionsState,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
    private val itemFocusRequesters: MutableMap<Int, FocusRequester>,
    private val viewModel: RezkaViewModel,
    private val onNavigateToThematic: (title: String, url: String) -> Unit,
    private val sidebarFocusRequester: FocusRequester,
    private val searchInput: MutableState<String>,
    private val categoryDropdownFocusRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]

        // Rebuilt only when cState, coroutineScope, gridState or the focus map changes, and handed
        // to the card as its index-navigation callback.
        val navigateToItem = remember(cState, coroutineScope, gridState, itemFocusRequesters) {
            GridItemNavigator(
                cState = cState,
                coroutineScope = coroutineScope,
                gridState = gridState,
                itemFocusRequesters = itemFocusRequesters
            )
        }
        // Precondition: cState must be CollectionsState.Success, or this cast throws. The count
        // comes from that state's list, not from items.
        val totalCount = (cState as CollectionsState.Success).items.size
        val gridFocusRequester = getFocusRequesterForIndex(index = index, itemFocusRequesters = itemFocusRequesters)
        // Keyed on item, so each cell's select action targets its own collection.
        val onSelect = remember(viewModel, onNavigateToThematic, item) {
            ThematicNavigationAction(
                viewModel = viewModel,
                onNavigateToThematic = onNavigateToThematic,
                collectionItem = item,
                searchInput = searchInput
            )
        }
        // Built once and kept across recompositions of this cell.
        val onUpPressed = remember {
            CategoryDropdownFocusAction(categoryDropdownFocusRequester = categoryDropdownFocusRequester)
        }
        val onLeftPressed = remember(sidebarFocusRequester) {
            SidebarFocusAction(sidebarFocusRequester = sidebarFocusRequester)
        }

        // The card gets its position (index, totalCount and three columns) along with the up, left
        // and index-navigation actions.
        CollectionCard(
            item = item,
            onAction = onSelect,
            index = index,
            totalCount = totalCount,
            columns = 3,
            onNavigateToIndex = navigateToItem,
            onUpPressed = onUpPressed,
            onLeftPressed = onLeftPressed,
            focusRequester = gridFocusRequester,
        )

    }
}
