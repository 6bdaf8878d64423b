/*
 * Copies the view model's search query into the local input state, writing only when the two
 * differ, so equal values cause no state write.
 */
package com.example.ui.tv

import com.example.ui.RezkaViewModel

internal suspend fun tvCatalogSearchSync(
    viewModel: RezkaViewModel,
    searchInput: androidx.compose.runtime.MutableState<String>
) {
    if (searchInput.value != viewModel.searchQuery) {
        searchInput.value = viewModel.searchQuery
    }
}
