/*
 * Animates a ScrollState up by one pixel step, swallowing exceptions.
 */
package com.example.ui.tv

import androidx.compose.foundation.ScrollState

internal class DpadAnimateScrollUp(
    private val scrollState: ScrollState,
    private val scrollStepPx: Int,
) {
    suspend fun invoke() {
        try {
            // Floored at 0: value 150, step 200 gives 0.
            val target = (scrollState.value - scrollStepPx).coerceAtLeast(0)
            scrollState.animateScrollTo(target)
        } catch (e: Exception) {
            // ignore
        }
    }
}
