package com.example.ui.tv

import androidx.compose.foundation.lazy.LazyListState

internal class DpadScrollDown(
    private val lazyListState: LazyListState,
    private val scrollStepPx: Float,
) {
    /**
     * Exceptions from the scroll are swallowed, so a failed step leaves the list where it stopped.
     */
    suspend fun invoke() {
        try {
            // LazyListState.scroll is a suspend function; call it from a coroutine
            lazyListState.scroll { DpadScrollDownStep(scrollStepPx).apply { invoke() } }
        } catch (e: Exception) {
            // ignore scrolling exceptions
        }
    }
}
