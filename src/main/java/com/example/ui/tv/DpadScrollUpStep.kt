/*
 * Scrolls a ScrollScope backward by scrollStepPx via a negated scrollBy.
 */
package com.example.ui.tv

import androidx.compose.foundation.gestures.ScrollScope

internal class DpadScrollUpStep(private val scrollStepPx: Float) {
    suspend fun ScrollScope.invoke() = scrollBy(-scrollStepPx)
}
