/*
 * Holds one drifting particle's position, velocity, spin and opacity, and seeds them at random
 * across a screen.
 */
package com.example.ui.components

import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

internal class SkullParticle(
    public var x: Float = 0.0f,
    public var y: Float = 0.0f,
    public var vx: Float = 0.0f,
    public var vy: Float = 0.0f,
    public var rotation: Float = 0.0f,
    public var vRot: Float = 0.0f,
    public var radius: Float = 0.0f,
    public var alpha: Float = 1.0f
) {

    public fun initRandom(screenWidthPx: Float, screenHeightPx: Float, density: Float) {
        // Radius is 10 to 17 times density, e.g. 20 to 34 at density 2.
        radius = (Random.nextFloat() * 14f + 20f) * density / 2f
        
        x = Random.nextFloat() * screenWidthPx
        y = Random.nextFloat() * screenHeightPx
        
        val speed = (Random.nextFloat() * 35f + 15f) * density
        // Direction is a random degree turned into radians, as cos and sin expect.
        val angle = Random.nextFloat() * 360f * (Math.PI.toFloat() / 180f)
        vx = cos(angle) * speed
        vy = sin(angle) * speed
        
        rotation = Random.nextFloat() * 360f
        // Spin rate lies between -18 and 18.
        vRot = (Random.nextFloat() - 0.5f) * 36f
        // Opacity between 0.4 and 0.85
        alpha = Random.nextFloat() * 0.45f + 0.4f
    }

}
