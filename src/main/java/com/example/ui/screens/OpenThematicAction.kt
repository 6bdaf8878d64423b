/*
 * Action for opening a thematic collection: it commits the typed search text, hides the keyboard
 * if one is present and clears focus, then passes the collection's title and url, in that order,
 * to the navigation callback.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.data.CollectionItem
import com.example.ui.RezkaViewModel

class OpenThematicAction(
    private val viewModel: RezkaViewModel,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val onNavigateToThematic: (String, String) -> Unit,
    private val collectionItem: CollectionItem,
    private val searchInputState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        viewModel.commitSearchQuery(searchInputState.value)
        keyboardController?.hide()
        focusManager.clearFocus()
        onNavigateToThematic(collectionItem.title, collectionItem.url)
    }
}
