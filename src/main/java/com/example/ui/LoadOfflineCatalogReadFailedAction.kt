/*
 * Publishes an empty successful catalog state, identical to what the empty-catalog action sets.
 */
package com.example.ui

/**
 * Пустой офлайн каталог.
 */
internal class LoadOfflineCatalogReadFailedAction(
    private val viewModel: RezkaViewModel,
) {
    fun run() {
        viewModel._catalogState.value = CatalogState.Success(emptyList())
    }
}
