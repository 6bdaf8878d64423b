/*
 * Checks one watch-history series for a newer episode count and saves it. run() skips the item if
 * it was checked too recently, then holds the shared semaphore while it tries three sources in
 * order and keeps the first positive total. The total is written to the repository when it grew or
 * was not yet known. Only growth from a known positive count also clears the watched state and
 * pushes updated progress through FirebaseSyncManager.
 */
package com.example.ui

import com.example.data.FirebaseSyncManager
import com.example.data.RezkaService
import com.example.data.RezkaType
import com.example.data.SeriesUpdateEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore

// Проверка обновлений одного сериала из истории просмотра; запускается
// из RezkaViewModel.checkHistorySeriesUpdates, число параллельных проверок
// ограничивает общий semaphore.
internal class CheckHistorySeriesUpdateTask(
    private val viewModel: RezkaViewModel,
    private val candidate: RezkaViewModel.HistorySeriesCandidate,
    private val force: Boolean,
    private val now: Long,
    private val semaphore: Semaphore
) {
    /**
     * Cancellation is rethrown and any other failure is swallowed, and the semaphore is always
     * released in finally.
     */
    suspend fun run() {
        val last = viewModel.lastHistoryCheckTimestamps[candidate.itemId] ?: 0L
        val minInterval = if (force) 3_000L else 10_000L
        // Example: with force and a last check 2000 ms ago, 2000 < 3000, so the task returns
        // without taking a permit.
        if (now - last < minInterval) return
        semaphore.acquire()
        try {
            // Set before any fetch, so a failed or empty check still throttles the next attempt
            // for this item.
            viewModel.lastHistoryCheckTimestamps[candidate.itemId] = now

            val adjustedUrl = RezkaService.adjustUrlToCurrentMirror(candidate.url, RezkaType.SERIES, candidate.itemId)
            // Falls back to an id read from itemId when the adjusted URL yields none.
            val numericId = RezkaService.extractNumericId(adjustedUrl).ifEmpty { RezkaService.extractNumericId(candidate.itemId) }
            val translatorId = candidate.translatorId

            var foundTotal = 0
            var foundSeasons = 0
            // Каждый источник пробуется по очереди; ошибка одного не прерывает проверку
            if (numericId.isNotBlank()) {
                try {
                    val ajaxLatest = SeriesUpdateEngine.fetchSeriesLatestEpisodeAjax(numericId, translatorId)
                    if (ajaxLatest.isSuccess && ajaxLatest.totalEpisodes > 0) {
                        foundTotal = ajaxLatest.totalEpisodes
                        foundSeasons = ajaxLatest.totalSeasons
                    }
                } catch (e: Exception) {
                    // Rethrown so that coroutine cancellation is not swallowed as an ordinary
                    // error.
                    if (e is CancellationException) throw e
                }
            }
            if (foundTotal == 0) {
                try {
                    val engineLatest = SeriesUpdateEngine.fetchSeriesLatestEpisode(adjustedUrl)
                    if (engineLatest.isSuccess && engineLatest.totalEpisodes > 0) {
                        foundTotal = engineLatest.totalEpisodes
                        foundSeasons = engineLatest.totalSeasons
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                }
            }
            if (foundTotal == 0) {
                try {
                    val detail = RezkaService.getDetail(adjustedUrl)
                    if (detail.seasons.isNotEmpty()) {
                        // Example: seasons with ids 1 and 3 holding 10 and 8 episodes give a total
                        // of 18 and a season count of 3.
                        foundTotal = detail.seasons.sumOf { it.episodes.size }
                        foundSeasons = detail.seasons.maxOfOrNull { it.id } ?: detail.seasons.size
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                }
            }

            if (foundTotal <= 0) return
            // Ensures at least one season is stored even when a source reports zero seasons.
            foundSeasons = maxOf(foundSeasons, 1)
            val oldTotal = candidate.currentTotalEpisodes
            // Example: old 0 and found 12 stores 12; old 12 and found 12 writes nothing; old 12
            // and found 14 stores 14 and also runs the next block.
            if (foundTotal > oldTotal || oldTotal <= 0) {
                viewModel.repository.updateExactTotalEpisodes(candidate.itemId, foundTotal, foundSeasons)
            }
            if (foundTotal > oldTotal && oldTotal > 0) {
                viewModel.autoWatchedPersistedSet.remove(candidate.itemId)
                viewModel.repository.setHistoryWatched(candidate.itemId, false)
                val updated = candidate.latest.copy(
                    totalEpisodes = foundTotal,
                    totalSeasons = foundSeasons,
                    isFullyWatched = false
                )
                // Progress is queued first and then flushed, so the change is sent right away.
                FirebaseSyncManager.onWatchProgress(updated)
                FirebaseSyncManager.flushWatchProgress()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        } finally {
            // Pairs with the acquire above, including when the task returns early for lack of a
            // total.
            semaphore.release()
        }
    }
}
