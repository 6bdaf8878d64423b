/*
 * Scrolls a ScrollScope forward by scrollStepPx via scrollBy, used by DpadScrollDown.
 */
package com.example.ui.tv

import androidx.compose.foundation.gestures.ScrollScope

internal class DpadScrollDownStep(private val scrollStepPx: Float) {
    suspend fun ScrollScope.invoke() = scrollBy(scrollStepPx)
}
