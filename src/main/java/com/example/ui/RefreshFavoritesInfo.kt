/*
 * Starts one async job per favorite in the given scope, with every job sharing one semaphore, and
 * waits for all of them.
 */
package com.example.ui

import com.example.data.FavoriteEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

suspend fun refreshFavoritesInfo(
    scope: CoroutineScope,
    currentFavorites: List<FavoriteEntity>,
    model: RezkaViewModel
) {
    // At most three favorites are refreshed at the same time
    val semaphore = Semaphore(3)
    // awaitAll throws if any job fails; an empty list returns at once.
    currentFavorites.map { entry ->
        scope.async {
            refreshFavoritesInfoEntry(semaphore, entry, model)
        }
    }.awaitAll()
}
