/*
 * Callback that calls toggleHistoryWatched on the view model with the captured entry's item id
 * each time it is invoked.
 */
package com.example.ui.screens

import com.example.data.AggregatedHistoryItem
import com.example.ui.RezkaViewModel

internal class ToggleWatchedAction(
    private val viewModel: RezkaViewModel,
    private val history: AggregatedHistoryItem
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleHistoryWatched(history.itemId)
    }
}
