package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One watched episode (or film) with its progress; ids starting with "offline_" are offline entries. */
@Entity(tableName = "watch_history")
data class WatchHistoryEntity(
    @PrimaryKey val id: String,
    val itemId: String,
    val title: String,
    val imageUrl: String,
    val subtitle: String,
    val url: String,
    val translatorId: String,
    val translatorName: String,
    val season: Int,
    val episode: String,
    val progressMs: Long,
    val durationMs: Long,
    val totalEpisodes: Int,
    val episodeIndex: Int,
    val totalSeasons: Int,
    val isFullyWatched: Boolean,
    val timestamp: Long
)
