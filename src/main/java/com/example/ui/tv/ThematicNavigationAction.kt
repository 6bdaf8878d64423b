/*
 * Opens a thematic collection by committing the current search text first, then passing the
 * collection's title and url to onNavigateToThematic.
 */
package com.example.ui.tv

import com.example.data.CollectionItem
import com.example.ui.RezkaViewModel

internal class ThematicNavigationAction(
    private val viewModel: RezkaViewModel,
    private val onNavigateToThematic: (String, String) -> Unit,
    private val collectionItem: CollectionItem,
    private val searchInput: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The text is committed even when it is blank.
        viewModel.commitSearchQuery(searchInput.value)
        onNavigateToThematic(collectionItem.title, collectionItem.url)
    }
}
