/*
 * Builds one ACTION_VIEW intent for a video stream, with a joined title, the start position and
 * any subtitle uris and labels as extras, then starts it in a new task.
 */
package com.example.data

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Hands a stream to another video app: the chosen one ([player] is its package), or the system's choice for "external". */
object ExternalPlayerManager {
    fun launchPlayback(
        context: Context, url: String, title: String, subtitle: String, startPosMs: Long,
        subtitles: List<SubtitleTrack>, player: String
    ) {
        // Blank title parts are dropped, so title "X" with subtitle "" gives "X". The position
        // travels as an Int of milliseconds.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
            .putExtra("title", listOf(title, subtitle).filter { it.isNotBlank() }.joinToString(" · "))
            .putExtra("position", startPosMs.toInt())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (subtitles.isNotEmpty()) {
            intent.putExtra("subs", subtitles.map { Uri.parse(it.url) }.toTypedArray())
                .putExtra("subs.name", subtitles.map { it.label }.toTypedArray())
        }
        // "external", "internal" or blank leave the intent open to any matching app. Any other
        // value pins it to that package.
        if (player != "external" && player != "internal" && player.isNotBlank()) intent.setPackage(player)
        try {
            // When no app matches, or a pinned package is not installed, ActivityNotFoundException
            // ends in a toast.
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Нет приложения для видео", Toast.LENGTH_SHORT).show()
        }
    }
}
