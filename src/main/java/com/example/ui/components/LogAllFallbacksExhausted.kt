/*
 * Logs the final playback error through SeriesUpdateLogger once no automatic fallback remains.
 */
package com.example.ui.components

import android.content.Context
import androidx.media3.common.PlaybackException
import com.example.data.SeriesUpdateLogger

// All fallbacks exhausted, log the final error
suspend fun logAllFallbacksExhausted(error: PlaybackException, context: Context, title: String, subtitle: String, streamUrl: String, errorDesc: String) {
    // Detail text prefers the cause's message, then the error's message, then empty, so the
    // bracketed suffix is always present.
    SeriesUpdateLogger.logPlaybackError(
        context,
        title,
        subtitle,
        streamUrl,
        error.errorCodeName,
        error.errorCode,
        "$errorDesc [Детали: ${error.cause?.message ?: error.message ?: ""}]",
        "Все авто-фоллбэки исчерпаны. Ошибка показана в интерфейсе плеера."
    )
}
