package com.example.ui.effects

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import java.util.Calendar
import kotlin.math.sin
import kotlin.random.Random

/** Flakes of the snowfall overlay: positions in px, advanced by [update], drawn by [draw]. */
class SnowfallState(particleCount: Int, private val density: Float) {

    var viewportWidth = 0f
    var viewportHeight = 0f

    private class Flake(var x: Float, var y: Float, val radius: Float, val speed: Float, val phase: Float)

    private val flakes = List(particleCount) {
        Flake(Random.nextFloat(), Random.nextFloat(), (Random.nextFloat() * 2f + 1f) * density,
            (Random.nextFloat() * 40f + 30f) * density, Random.nextFloat() * 6.28f)
    }
    private var time = 0f

    /** Moves every flake by [dt] seconds; a flake that leaves the bottom starts again at the top. */
    fun update(dt: Float) {
        if (viewportHeight <= 0f) return
        time += dt
        for (f in flakes) {
            f.y += f.speed * dt / viewportHeight
            f.x += sin(time + f.phase) * 10f * density * dt / viewportWidth
            if (f.y > 1f) { f.y = 0f; f.x = Random.nextFloat() }
        }
    }

    fun draw(scope: DrawScope) {
        for (f in flakes) {
            scope.drawCircle(Color.White.copy(alpha = 0.7f), f.radius, Offset(f.x * viewportWidth, f.y * viewportHeight))
        }
    }

    companion object {
        /** December, January and February. */
        fun isWinterSeason(): Boolean = Calendar.getInstance().get(Calendar.MONTH) in listOf(Calendar.DECEMBER, Calendar.JANUARY, Calendar.FEBRUARY)
    }
}
