/*
 * Refreshes one favourite's rating while holding a permit of the passed semaphore, so callers
 * sharing it bound how many fetches run at once. A changed rating is saved to the repository, then
 * sent to FirebaseSyncManager.
 */
package com.example.ui

import com.example.data.FavoriteEntity
import com.example.data.FirebaseSyncManager
import com.example.data.RezkaService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Обновляет рейтинг одной закладки с учётом семафора.
 */
internal class RefreshFavoriteRatingAction(
    private val semaphore: Semaphore,
    private val fav: FavoriteEntity,
    private val viewModel: RezkaViewModel,
) {
    suspend fun run() {
        semaphore.withPermit {
            try {
                val realRating = RezkaService.fetchLatestRatingForUrl(fav.url, fav.type)
                // Blank or unchanged ratings cause no write or sync: stored 7.5 and fetched 7.5
                // does nothing.
                if (!realRating.isNullOrBlank() && realRating != fav.rating) {
                    val updated = fav.copy(rating = realRating)
                    viewModel.repository.insertFavoriteEntity(updated)
                    FirebaseSyncManager.onFavoriteAdded(updated)
                }
            } catch (e: Exception) {
                // Cancellation propagates; other errors are swallowed, leaving the favourite as it
                // was.
                if (e is CancellationException) throw e
            }
        }
    }
}

/** One favourite's rating refresh, under the refresh's shared [semaphore]. */
internal suspend fun refreshFavoritesInfoEntry(semaphore: Semaphore, entry: FavoriteEntity, model: RezkaViewModel) =
    RefreshFavoriteRatingAction(semaphore, entry, model).run()
