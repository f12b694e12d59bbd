/*
 * Wall beam that repeats on for on seconds, then off for off, shifted by phase; arming ramps up
 * toward each firing.
 */
package com.soltazo.tetherflip.core

class Laser(
    val side: Side,
    val y: Float,
    val reach: Float,     // beam length from the wall
    val on: Float,
    val off: Float,
    val phase: Float
) {
    /** Time elapsed inside the current on/off cycle. */
    fun cycle(t: Float): Float {
        val P = on + off
        var u = (phase + t) % P
        if (u < 0) u += P
        return u
    }

    fun active(t: Float): Boolean = cycle(t) < on

    /** 0..1 linear arming ramp in the last 0.45 s before firing. */
    fun arming(t: Float): Float {
        val u = cycle(t)
        val toFire = (on + off) - u
        // For example, with on 1, off 1, phase 0 and t 1.7: u = 1.7 and toFire = 0.3, so arming
        // returns 1 - 0.3/0.45 ≈ 0.33.
        return if (u >= on && toFire < 0.45f) 1f - toFire / 0.45f else 0f
    }

    /** x of the beam inner edge. */
    fun innerX(): Float = side.sign * (HALF_W - reach)
}
