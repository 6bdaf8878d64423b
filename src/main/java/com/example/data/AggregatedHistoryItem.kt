package com.example.data

/** One History card: a title with the entry that represents it and its progress. */
data class AggregatedHistoryItem(
    val itemId: String,
    val title: String,
    val imageUrl: String,
    val url: String,
    val lastSeason: Int,
    val lastEpisode: String,
    val lastTranslator: String,
    val isSeries: Boolean,
    val latestProgressFraction: Float,
    val watchedCount: Int,
    val totalCount: Int,
    val mainEntryId: String,
    val mainEntryTimestamp: Long,
    val isFullyWatched: Boolean,
    val absoluteEpisodeIndex: Int
)
