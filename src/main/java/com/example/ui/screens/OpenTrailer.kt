/*
 * Opens the trailer on YouTube when an id was resolved; otherwise a toast says there is none.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast

internal suspend fun openTrailer(resolvedId: String?, context: Context) {
    if (resolvedId != null) openYouTubeVideo(context, resolvedId)
    else Toast.makeText(context, "Трейлер для этого фильма не найден", Toast.LENGTH_SHORT).show()
}
