/*
 * Callback that, when invoked, asks the view model to delete the captured history entry by item
 * id.
 */
package com.example.ui.screens

import com.example.data.AggregatedHistoryItem
import com.example.ui.RezkaViewModel

internal class DeleteHistoryAction(
    private val viewModel: RezkaViewModel,
    private val history: AggregatedHistoryItem
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteHistoryByItemId(history.itemId)
    }
}
