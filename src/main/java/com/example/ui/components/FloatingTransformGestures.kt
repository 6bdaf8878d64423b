/*
 * Handles pinch and pan on a floating element. Pinch scales its width in dp within 180 to 380 dp.
 * Pan moves its pixel offsets so the element, sized 16:9 from that width, stays on screen.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.ranges.coerceIn

internal suspend fun PointerInputScope.floatingTransformGestures(
    maxAvailableWidthDp: Float,
    density: Density,
    screenWidthPx: Float,
    screenHeightPx: Float,
    floatingWidthDp: MutableFloatState,
    floatingOffsetX: MutableFloatState,
    floatingOffsetY: MutableFloatState,
) {
    detectTransformGestures { _, pan, zoom, _ ->
        if (zoom != 1f) {
            // A 200dp width pinched by 1.5 becomes 300dp; coerceIn throws when maxAvailableWidthDp
            // is below 180.
            floatingWidthDp.floatValue = (floatingWidthDp.floatValue * zoom).coerceIn(180f, minOf(380f, maxAvailableWidthDp))
        }
        if (pan.x != 0f || pan.y != 0f) {
            // The zoom step runs first, so pan bounds use the new width.
            val wPx = with(density) { floatingWidthDp.floatValue.dp.toPx() }
            // Height follows a 16:9 aspect ratio of the floating width
            val hPx = with(density) { (floatingWidthDp.floatValue * 9f / 16f).dp.toPx() }
            // max(0f, ...) keeps the range valid when the element outgrows the screen, pinning the
            // offset to 0.
            floatingOffsetX.floatValue = (floatingOffsetX.floatValue + pan.x).coerceIn(0f, max(0f, screenWidthPx - wPx))
            floatingOffsetY.floatValue = (floatingOffsetY.floatValue + pan.y).coerceIn(0f, max(0f, screenHeightPx - hPx))
        }
    }
}
