/*
 * Clears the series update log and reads it back into the view model so the shown content matches
 * what remains, then reports a fixed message.
 */
package com.example.ui

import android.content.Context
import com.example.data.SeriesUpdateLogger

internal class LogClearer(
    private val context: Context,
    private val viewModel: RezkaViewModel,
    private val onResult: ((String) -> Unit)?
) {
    suspend fun clear() {
        SeriesUpdateLogger.clearLog(context)
        viewModel._logContent.value = SeriesUpdateLogger.readLogContent(context)
        onResult?.invoke("Журнал проверок очищен")
    }
}
