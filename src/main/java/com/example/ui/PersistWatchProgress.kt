/*
 * Saves watch progress: sets itemId's watched flag, inserts the history entity, then passes that
 * entity to FirebaseSyncManager.onWatchProgress.
 */
package com.example.ui

import com.example.data.FirebaseSyncManager
import com.example.data.WatchHistoryEntity

suspend fun persistWatchProgress(
    isFullyWatched: Boolean,
    model: RezkaViewModel,
    itemId: String,
    entity: WatchHistoryEntity
) {
    // Either branch sets the flag to the value of isFullyWatched.
    if (isFullyWatched) {
        model.repository.setHistoryWatched(itemId, true)
    } else {
        model.repository.setHistoryWatched(itemId, false)
    }
    model.repository.insertHistoryEntity(entity)
    FirebaseSyncManager.onWatchProgress(entity)
}
