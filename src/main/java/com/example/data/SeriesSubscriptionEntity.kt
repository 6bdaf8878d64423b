package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A subscription to a title's new episodes (or its release). */
@Entity(tableName = "series_subscriptions")
data class SeriesSubscriptionEntity(
    @PrimaryKey val id: String,
    val title: String,
    val imageUrl: String,
    val url: String,
    val type: String,
    val numericPostId: String,
    val translatorId: String,
    val lastKnownSeason: Int,
    val lastKnownEpisode: Int,
    val lastEpisodeName: String,
    val subscribedAt: Long,
    val lastCheckedAt: Long,
    val hasUnseenUpdate: Boolean = false,
    val lastNotifiedSeason: Int = 0,
    val lastNotifiedEpisode: Int = 0
)
