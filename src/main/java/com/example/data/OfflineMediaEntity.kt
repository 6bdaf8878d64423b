package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A downloaded film or episode of the offline library. */
@Entity(tableName = "offline_media")
data class OfflineMediaEntity(
    @PrimaryKey val id: String,
    val itemId: String,
    val title: String,
    val subtitle: String,
    val imageUrl: String,
    val localPosterPath: String,
    val videoPath: String,
    val type: String,
    val genres: String,
    val year: String,
    val country: String,
    val season: Int,
    val episode: String,
    val translatorId: String,
    val translatorName: String,
    val quality: String,
    val fileSizeBytes: Long,
    val durationMs: Long,
    val downloadId: Long,
    val downloadStatus: Int,
    val createdAt: Long,
    val description: String,
    val detailJson: String
)
