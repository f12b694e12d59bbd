/*
 * Describes a wall spike whose reach is either fixed at full height or cycles over pulsePeriod:
 * hidden, then rising, then out, then falling.
 */
package com.soltazo.tetherflip.core

/* Spike on one wall side.  pulsePeriod > 0 means it extends/retracts on a cycle. */
class Spike(val side: Side, val y0: Float, val y1: Float, val pulsePeriod: Float = 0f, val phase: Float = 0f) {
    /* How far the spike reaches out at time t, from 0 up to 0.48. */
    fun heightAt(t: Float): Float {
        if (pulsePeriod <= 0f) return SPIKE_H
        // The double modulo keeps u in [0,1) even when phase + t is negative. Example: period 2,
        // phase 0, t=1 gives u=0.5, so frac is 0.667 and the height is 0.32.
        val u = (((phase + t) % pulsePeriod) + pulsePeriod) % pulsePeriod / pulsePeriod
        val frac = when {
            u < 0.40f -> 0f
            u < 0.55f -> (u - 0.40f) / 0.15f
            u < 0.85f -> 1f
            else -> (1f - u) / 0.15f
        }
        return SPIKE_H * frac.coerceIn(0f, 1f)
    }
}
