package com.example.ui.effects

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import kotlin.ranges.coerceIn

@Composable
fun SnowfallOverlay(
    shouldShow: Boolean,
    denser: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Remembered without keys, so the season check runs once per composition and later
    // recompositions reuse the same answer.
    val seasonShouldShow = remember { SnowfallState.isWinterSeason() }
    val isActuallyShowing = seasonShouldShow && shouldShow
    // Returns before any remember or LaunchedEffect call, so while hidden no particle state exists
    // and no frame loop runs.
    if (!isActuallyShowing) return
    
    val density = LocalDensity.current.density
    val particleCount = if (denser) 75 else 50
    // Keyed on count and density, so toggling denser (50 to 75) or a density change builds a fresh
    // SnowfallState.
    val snowfall = remember(particleCount, density) { SnowfallState(particleCount, density) }
    
    val frameTime = remember { mutableLongStateOf(0L) }

    LaunchedEffect(isActuallyShowing) {
        // Zero marks "no previous frame", so the first frame only records its timestamp and skips
        // update.
        var lastFrameTime = 0L
        while (isActuallyShowing) {
            withFrameNanos { currentFrameTime ->
                if (lastFrameTime != 0L) {
                    // Nanoseconds to seconds, clamped: a 33 ms gap gives 0.033, while a 200 ms
                    // stall gives only 0.05.
                    val dt = ((currentFrameTime - lastFrameTime) / 1_000_000_000f).coerceIn(0f, 0.05f) // Cap at 50ms
                    snowfall.update(dt)
                }
                lastFrameTime = currentFrameTime
                frameTime.longValue = currentFrameTime // Invalidates the Canvas draw
            }
        }
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        // Reading frameTime.longValue ensures Canvas redraws when frameTime changes
        val _t = frameTime.longValue
        // Canvas size is only known in the draw scope, so it is copied into snowfall on every draw
        // before drawing.
        snowfall.viewportWidth = size.width
        snowfall.viewportHeight = size.height
        snowfall.draw(this)
    }
}
