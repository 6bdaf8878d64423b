/*
 * Logs a primary CDN failure through SeriesUpdateLogger, recording the backup mirror URL named as
 * the next target.
 */
package com.example.ui.components

import android.content.Context
import androidx.media3.common.PlaybackException
import com.example.data.SeriesUpdateLogger

// Helper for fallback to backup CDN
suspend fun logSwitchToBackupCdn(context: Context, title: String, subtitle: String, streamUrl: String, error: PlaybackException, backupUrl: String) {
    // When the exception has no message, a fixed primary-CDN-failure text is logged instead.
    SeriesUpdateLogger.logPlaybackError(
        context,
        title,
        subtitle,
        streamUrl,
        error.errorCodeName,
        error.errorCode,
        error.message ?: "Сбой основного CDN сервера",
        "Переключение на резервное зеркало CDN: $backupUrl"
    )
}
