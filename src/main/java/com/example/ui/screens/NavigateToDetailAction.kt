/*
 * Callable that binds one item to the detail-navigation callback, so invoking it passes that
 * stored item along.
 */
package com.example.ui.screens

import com.example.data.RezkaItem

internal class NavigateToDetailAction(
    private val onNavigateToDetail: (RezkaItem) -> Unit,
    private val item: RezkaItem
) : () -> Unit {
    private fun navigate() = onNavigateToDetail(item)

    override fun invoke() {
        navigate()
    }
}
