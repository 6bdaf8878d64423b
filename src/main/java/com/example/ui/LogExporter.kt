/*
 * Exports the series update log to public downloads and passes the path it returns to the
 * callback.
 */
package com.example.ui

import android.content.Context
import com.example.data.SeriesUpdateLogger

internal class LogExporter(
    private val context: Context,
    private val onResult: (String) -> Unit
) {
    suspend fun export() {
        val exportedPath = SeriesUpdateLogger.exportToPublicDownloads(context)
        onResult(exportedPath)
    }
}
