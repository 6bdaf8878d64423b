/*
 * Applies a found mirror: it saves the mirror, marks the audit done, reports the setting to sync,
 * replaces the catalog with the given items, refreshes genres and returns the audit to Idle.
 */
package com.example.ui

import com.example.data.FirebaseSyncManager
import com.example.data.RezkaItem
import com.example.data.RezkaService

class MirrorAuditFoundUpdate(
    private val targetMirror: String, private val viewModel: RezkaViewModel, private val targetItems: List<RezkaItem>
) {
    suspend operator fun invoke() {
        RezkaService.setMirror(targetMirror)
        RezkaService.markFirstLaunchAuditDone()
        FirebaseSyncManager.onSettingsUpdated(targetMirror)
        // Clearing first removes items from the previous mirror. Items with a duplicate id keep
        // the last one.
        viewModel.loadedMap.clear()
        targetItems.forEach { viewModel.loadedMap[it.id] = it }
        viewModel._catalogState.value = CatalogState.Success(viewModel.loadedMap.values.toList())
        val freshGenres = RezkaService.getGenresForCategory(viewModel._currentType.value)
        // An empty genre result keeps the previous list.
        if (freshGenres.isNotEmpty()) {
            viewModel._genresList.value = freshGenres
        }
        viewModel._mirrorAuditState.value = MirrorAuditUiState.Idle
    }
}
