/*
 * Action run when an item is chosen: it commits the current search text to the view model, hides
 * the soft keyboard when one is present, clears focus, and only then hands the item to the detail
 * navigation callback.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.data.RezkaItem
import com.example.ui.RezkaViewModel

class OnItemSelectedAction(
    private val viewModel: RezkaViewModel,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val onNavigateToDetail: (RezkaItem) -> Unit,
    private val item: RezkaItem,
    private val searchInputState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        viewModel.commitSearchQuery(searchInputState.value)
        keyboardController?.hide()
        focusManager.clearFocus()
        onNavigateToDetail(item)
    }
}
