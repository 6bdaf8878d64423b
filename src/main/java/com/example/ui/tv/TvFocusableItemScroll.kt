/*
 * Scrolls a focused item toward a fixed vertical position in the window. When a list state is
 * present, it reads the item's stored layout coordinates and measures how far the item's top in
 * window space is from targetViewportY. It then animates the list by that distance. With no list
 * state, it falls back to the bring-into-view requester. If the coordinates state still holds
 * null, nothing scrolls, and every failure is dropped silently.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.example.ui.tv

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import kotlin.math.abs

// ─────────────────────────────────────────────────────────────────────────────
// Animated focus scroll helpers
// ─────────────────────────────────────────────────────────────────────────────
internal class TvFocusableItemScroll(
    private val lazyListState: LazyListState?,
    private val targetViewportY: Float,
    private val bringIntoViewRequester: BringIntoViewRequester,
    private val itemCoordinatesState: MutableState<LayoutCoordinates?>,
) {
    suspend operator fun invoke() {
        try {
            val listState = lazyListState
            if (listState != null) {
                val coordinates = itemCoordinatesState.value
                // Detached coordinates cannot give valid window bounds, so the call stops here.
                if (coordinates == null || !coordinates.isAttached) return
                val bounds = try { itemCoordinatesState.value?.boundsInWindow() } catch (_: Throwable) { null }
                bounds?.let { bounds ->
                    val deltaFromTarget = bounds.top - targetViewportY
                    // Offsets of 20 px or less cause no animation, so an item already near the
                    // target stays still.
                    if (abs(deltaFromTarget) > 20f) {
                        listState.animateScrollBy(
                            value = deltaFromTarget,
                            animationSpec = tween(
                                durationMillis = 240,
                                easing = FastOutSlowInEasing,
                            ),
                        )
                    }
                }
            } else {
                // This request is suspending and relies on the requester's own bring-into-view
                // behaviour, not on targetViewportY.
                bringIntoViewRequester.bringIntoView()
            }
        } catch (_: Throwable) { /* best-effort */ }
    }
}
