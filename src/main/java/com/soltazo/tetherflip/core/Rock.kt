/*
 * Models a round rock whose centre may sway sideways and vertically over time.
 */
package com.soltazo.tetherflip.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class Rock(
    val x: Float, val y: Float, val r: Float,
    val amp: Float = 0f,                  // lateral sway amplitude
    val period: Float = 2f,               // sway period
    val phase: Float = 0f,                // sway phase offset
    val seed: Int = 0,
    val ampY: Float = 0f,                 // vertical sway amplitude
) {
    /**
     * Sine for x and cosine for y share period and phase, so the sway traces an ellipse; zero
     * amplitude skips the trig.
     */
    fun xAt(t: Float) = if (amp == 0f) x else x + amp * sin(2f * PI.toFloat() * t / period + phase)
    fun yAt(t: Float) = if (ampY == 0f) y else y + ampY * cos(2f * PI.toFloat() * t / period + phase)
    // Vertical extent from the centre, sway included.
    val verticalReach: Float get() = r + abs(ampY)
}
