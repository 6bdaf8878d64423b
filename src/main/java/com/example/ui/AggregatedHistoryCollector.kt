/*
 * Turns each watch-history list from upstream into a list of one summary item per title and emits
 * it to the downstream collector. Entries are filtered, grouped by itemId and reduced to a main
 * entry. Films get their progress from that entry alone, and series get it from
 * RezkaViewModel.calculateSeriesProgress over the whole group. When completion is inferred but not
 * yet stored, the code calls back into the view model to mark it, so collecting has side effects.
 */
package com.example.ui

import com.example.data.AggregatedHistoryItem
import com.example.data.WatchHistoryEntity

import kotlinx.coroutines.flow.FlowCollector

class AggregatedHistoryCollector(
    private val collector: FlowCollector<List<AggregatedHistoryItem>>,
    private val viewModel: RezkaViewModel
) : FlowCollector<List<WatchHistoryEntity>> {
    override suspend fun emit(value: List<WatchHistoryEntity>) {
        // Read once so that every group in this emission is judged against the same moment.
        val now = System.currentTimeMillis()
        val filtered = value.filter { 
            !it.id.startsWith("offline_") && !it.itemId.startsWith("offline_") && !it.url.isBlank() && !it.url.startsWith("file://") 
        }
        val mapped = filtered.groupBy { it.itemId }.map { (itemId, entries) ->
            val mainEntry = RezkaViewModel.resolveLatestWatchHistory(entries)
            // A title counts as a series if the main entry or any entry in the group has a season
            // above 0.
            val isSeries = if (mainEntry.season > 0) true else entries.any { it.season > 0 }
            var fraction = 0f
            var watchedCount = 0
            var totalCount = 1
            var isFullyWatchedEntry = false
            var absoluteIndex = 0
            if (!isSeries) {
                val isNearEnd = RezkaViewModel.isNearEnd(mainEntry.progressMs, mainEntry.durationMs)
                val autoWatchedRuleMet = RezkaViewModel.isAutoWatchedRuleMet(mainEntry.progressMs, mainEntry.durationMs, mainEntry.timestamp, now)
                // Completion can come from the stored flag, from being near the end, or from the
                // auto-watched rule, which also uses the entry timestamp and now.
                val isComplete = mainEntry.isFullyWatched || isNearEnd || autoWatchedRuleMet
                if (isComplete) {
                    fraction = 1f
                    watchedCount = 1
                    totalCount = 1
                    isFullyWatchedEntry = true
                    absoluteIndex = 0
                    // Only inferred completion is written back, and an entry already flagged is
                    // left alone.
                    if (!mainEntry.isFullyWatched) {
                        viewModel.markItemAutoWatchedIfNeeded(itemId, mainEntry)
                    }
                } else {
                    // Capped at 0.99 so an unfinished film never shows full. For example, progress
                    // 3000 over duration 1000 gives 0.99, and duration 0 gives 0.
                    fraction = if (mainEntry.durationMs > 0) (mainEntry.progressMs.toDouble() / mainEntry.durationMs).coerceIn(0.0, 0.99).toFloat() else 0f
                    watchedCount = 0
                    totalCount = 1
                    isFullyWatchedEntry = false
                    absoluteIndex = 0
                }
            } else {
                // The series path takes all five values from the computed progress instead of the
                // main entry.
                val progress = RezkaViewModel.calculateSeriesProgress(mainEntry, entries, now)
                fraction = progress.totalProgressFraction
                watchedCount = progress.watchedEpisodesCount
                totalCount = progress.totalEpisodesCount
                absoluteIndex = progress.absoluteEpisodeIndex
                isFullyWatchedEntry = progress.isFullyWatched
                if (progress.isFullyWatched && !mainEntry.isFullyWatched) {
                    viewModel.markItemAutoWatchedIfNeeded(itemId, mainEntry)
                }
            }

            // Номер серии больше 2500 показывается как "1"
            val rawEp = mainEntry.episode
            // Only the digits are parsed, so "5-6" becomes 56 and text with no digits becomes 0,
            // which leaves the episode unchanged.
            val epDigits = rawEp.filter { it.isDigit() }.toIntOrNull() ?: 0
            val displayEp = if (epDigits > 2500) "1" else rawEp

            AggregatedHistoryItem(
                itemId = itemId,
                title = mainEntry.title,
                imageUrl = mainEntry.imageUrl,
                url = mainEntry.url,
                lastSeason = mainEntry.season,
                lastEpisode = displayEp,
                lastTranslator = mainEntry.translatorName,
                isSeries = isSeries,
                latestProgressFraction = fraction,
                watchedCount = watchedCount,
                totalCount = totalCount,
                mainEntryId = mainEntry.id,
                mainEntryTimestamp = mainEntry.timestamp,
                isFullyWatched = isFullyWatchedEntry,
                absoluteEpisodeIndex = absoluteIndex
            )
        }.sortedByDescending { it.mainEntryTimestamp }
        // The list is sorted newest main-entry timestamp first and emitted once per upstream list.
        collector.emit(mapped)
    }
}
