/*
 * Records a newly focused catalog item in local state and in the view model.
 */
package com.example.ui.tv

import com.example.data.RezkaItem
import com.example.ui.RezkaViewModel

private class ItemFocusAction(
    private val index: Int,
    private val viewModel: RezkaViewModel,
    private val item: RezkaItem,
    private val lastFocusedIndex: androidx.compose.runtime.MutableState<Int>,
    private val searchInput: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        lastFocusedIndex.value = index
        viewModel.setTvCatalogFocusedItem(item.id, index)
        // Unlike the click handler, this skips committing a blank input.
        if (searchInput.value.isNotBlank()) {
            viewModel.commitSearchQuery(searchInput.value)
        }
    }
}
