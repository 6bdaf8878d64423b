/*
 * Animates a ScrollState down by one pixel step, swallowing exceptions.
 */
package com.example.ui.tv

import androidx.compose.foundation.ScrollState

// Animated variants for ScrollState-based screens.
internal class DpadAnimateScrollDown(
    private val scrollState: ScrollState,
    private val scrollStepPx: Int,
) {
    suspend fun invoke() {
        try {
            // Clamped to maxValue: value 900, step 200, max 1000 gives 1000.
            val target = (scrollState.value + scrollStepPx).coerceAtMost(scrollState.maxValue)
            scrollState.animateScrollTo(target)
        } catch (e: Exception) {
            // ignore
        }
    }
}
