/*
 * Holds one episode's playback position and length, stamped on creation.
 */
package com.example.data

data class OfflineEpisodeProgress(
    val season: Int,
    val episode: String,
    val progressMs: Long,
    val durationMs: Long,
    val updatedAt: Long = System.currentTimeMillis()
)
