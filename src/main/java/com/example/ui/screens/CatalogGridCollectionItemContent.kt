/*
 * Supplies composable content for one cell of a lazy grid of collection items. Each call takes the
 * item at the given index and renders a CollectionCard whose action opens the thematic view
 * through a remembered OpenThematicAction.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.example.data.CollectionItem
import com.example.ui.RezkaViewModel

class CatalogGridCollectionItemContent(
    private val items: List<CollectionItem>,
    private val viewModel: RezkaViewModel,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val onNavigateToThematic: (String, String) -> Unit,
    private val searchInputState: MutableState<String>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    /**
     * The grid scope parameter is not used; only the index selects what is shown.
     */
    @Composable
    override operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index comes from the grid and must be inside items; an out-of-range index throws
        // here.
        val item = items[index]
        // Rebuilt only when a listed key changes; a new searchInputState alone keeps the cached
        // action.
        val itemActions = remember(viewModel, keyboardController, focusManager, onNavigateToThematic, item) {
            OpenThematicAction(viewModel, keyboardController, focusManager, onNavigateToThematic, item, searchInputState)
        }
        com.example.ui.screens.CollectionCard(item = item, onAction = itemActions)
    }
}
