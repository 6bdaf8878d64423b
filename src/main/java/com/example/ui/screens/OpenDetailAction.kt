/*
 * Callback that turns a history entry into a RezkaItem and hands it to the navigation function.
 */
package com.example.ui.screens

import com.example.data.AggregatedHistoryItem
import com.example.data.RezkaItem
import com.example.data.RezkaService
import com.example.data.RezkaType

internal class OpenDetailAction(
    private val history: AggregatedHistoryItem,
    private val onNavigateToDetail: (RezkaItem) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The same type drives both the mirror URL adjustment and the RezkaItem, so they stay
        // consistent.
        val type = if (history.isSeries) RezkaType.SERIES else RezkaType.MOVIE
        val adjustedUrl = RezkaService.adjustUrlToCurrentMirror(history.url, type, history.itemId)
        // The third and fifth constructor arguments are given as empty strings.
        onNavigateToDetail(
            RezkaItem(
                history.itemId,
                history.title,
                "",
                history.imageUrl,
                "",
                adjustedUrl,
                type
            )
        )
    }
}
