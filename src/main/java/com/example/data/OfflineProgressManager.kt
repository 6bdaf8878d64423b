package com.example.data

import android.content.Context

/** Where each downloaded episode or film was left, kept apart from the online history. */
object OfflineProgressManager {
    private fun prefs(context: Context) = context.getSharedPreferences("offline_progress", Context.MODE_PRIVATE)

    private fun key(itemId: String, season: Int, episode: String) = "${itemId}_${season}_$episode"

    /** The saved position, or 0 when there is none or it was within 5 s of the end. */
    fun getOfflineEpisodeProgress(context: Context, itemId: String, season: Int, episode: String, title: String): Long {
        val p = prefs(context)
        val k = key(itemId, season, episode)
        val progress = p.getLong("$k.progress", 0L)
        val duration = p.getLong("$k.duration", 0L)
        return if (duration > 0 && progress >= duration - 5000) 0L else progress
    }

    fun saveOfflineEpisodeProgress(context: Context, itemId: String, progress: OfflineEpisodeProgress) {
        val k = key(itemId, progress.season, progress.episode)
        prefs(context).edit().putLong("$k.progress", progress.progressMs).putLong("$k.duration", progress.durationMs)
            .putLong("$k.updated", progress.updatedAt).apply()
    }
}
