/*
 * Loads page 1 of a custom catalog into the shared list and reports progress through state:
 * Loading first, then Success wrapping that same list, or Error with a message.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.data.RezkaItem
import com.example.data.RezkaService
import java.util.concurrent.CancellationException

internal suspend fun loadCustomCatalog(
    effectiveUrl: String,
    loadedItems: SnapshotStateList<RezkaItem>,
    state: MutableState<ThematicState?>
) {
    state.value = ThematicState.Loading
    try {
        val customSeq = RezkaService.getCustomCatalog(effectiveUrl, 1)
        // The list is cleared only after the fetch returns, so a failed load keeps the earlier
        // items.
        loadedItems.clear()
        loadedItems.addAll(customSeq)
        state.value = ThematicState.Success(loadedItems)
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of reporting an error.
        if (e is CancellationException) throw e
        state.value = ThematicState.Error(e.message ?: "Ошибка загрузки")
    }
}
