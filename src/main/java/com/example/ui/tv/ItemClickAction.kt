/*
 * Handles selecting a catalog item. It commits the typed search text, then records the item's id
 * and index as the focused entry in the view model and in local state. Only after that does it
 * call onNavigateToDetail.
 */
package com.example.ui.tv

import com.example.data.RezkaItem
import com.example.ui.RezkaViewModel

private class ItemClickAction(
    private val viewModel: RezkaViewModel,
    private val item: RezkaItem,
    private val index: Int,
    private val onNavigateToDetail: (RezkaItem) -> Unit,
    private val searchInput: androidx.compose.runtime.MutableState<String>,
    private val lastFocusedIndex: androidx.compose.runtime.MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        viewModel.commitSearchQuery(searchInput.value)
        viewModel.setTvCatalogFocusedItem(item.id, index)
        lastFocusedIndex.value = index
        onNavigateToDetail(item)
    }
}
