/*
 * Logs an HLS stream failure through SeriesUpdateLogger, recording the direct MP4 URL given as the
 * next source.
 */
package com.example.ui.components

import android.content.Context
import androidx.media3.common.PlaybackException
import com.example.data.SeriesUpdateLogger

// Helper for fallback to direct MP4
suspend fun logSwitchToDirectMp4(context: Context, title: String, subtitle: String, streamUrl: String, error: PlaybackException, nextUrl: String) {
    // A null exception message falls back to a fixed HLS-failure text.
    SeriesUpdateLogger.logPlaybackError(
        context,
        title,
        subtitle,
        streamUrl,
        error.errorCodeName,
        error.errorCode,
        error.message ?: "Сбой потока HLS",
        "Переключение на прямой MP4 файл: $nextUrl"
    )
}
