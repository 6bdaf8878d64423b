/*
 * Publishes the given items as a successful catalog state.
 */
package com.example.ui

import com.example.data.RezkaItem

/**
 * Показывает офлайн каталог из переданных элементов.
 */
internal class LoadOfflineCatalogItemsAction(
    private val viewModel: RezkaViewModel,
    private val items: List<RezkaItem>,
) {
    /**
     * Overwrites any previous catalog state unconditionally.
     */
    fun run() {
        viewModel._catalogState.value = CatalogState.Success(items)
    }
}
