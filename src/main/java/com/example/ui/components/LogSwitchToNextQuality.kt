/*
 * Logs a stream quality failure through SeriesUpdateLogger, naming the quality of the next
 * StreamUrl rather than its address.
 */
package com.example.ui.components

import android.content.Context
import androidx.media3.common.PlaybackException
import com.example.data.SeriesUpdateLogger
import com.example.data.StreamUrl

// Helper for fallback to next quality level
suspend fun logSwitchToNextQuality(context: Context, title: String, subtitle: String, streamUrl: String, error: PlaybackException, nextStream: StreamUrl) {
    // Without an exception message, a fixed quality-failure text is logged in its place.
    SeriesUpdateLogger.logPlaybackError(
        context,
        title,
        subtitle,
        streamUrl,
        error.errorCodeName,
        error.errorCode,
        error.message ?: "Сбой качества потока",
        "Переключение на следующее качество: ${nextStream.quality}"
    )
}
