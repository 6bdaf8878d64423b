/*
 * Resizes a floating element while the user drags, turning each drag's horizontal pixel movement
 * into a width change in dp.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlin.ranges.coerceIn

internal suspend fun PointerInputScope.floatingDragGestures(
    density: Density,
    maxAvailableWidthDp: Float,
    floatingWidthDp: MutableFloatState,
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        // Pixels become dp here, so a 30px drag at density 3 adds 10dp to the width.
        val deltaPx = dragAmount.x / density.density
        floatingWidthDp.floatValue = (floatingWidthDp.floatValue + deltaPx).coerceIn(180f, minOf(380f, maxAvailableWidthDp))
    }
}
