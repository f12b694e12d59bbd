/*
 * Holds one climb section: per-side wall spans plus hazard, pickup and coach lists, all positioned
 * by world height. append joins another level shifted up by dy, merging wall spans that meet;
 * since it only appends, sortAll should follow to order each list by height. hasWall relies on
 * spans staying ascending and non-overlapping.
 */
package com.soltazo.tetherflip.core

/** A section of the climb. */
class Level(
    val id: String,
    val sector: Int,
    val index: Int,
    val speed: Float,
    var length: Float,              // Float.MAX_VALUE for endless
) {
    val left = ArrayList<Span>()
    val right = ArrayList<Span>()
    val spikes = ArrayList<Spike>()
    val rocks = ArrayList<Rock>()
    val lasers = ArrayList<Laser>()
    val moons = ArrayList<Moon>()
    val dust = ArrayList<Pickup>()
    val stars = ArrayList<Pickup>()
    val coach = ArrayList<Coach>()

    /**
     * Exact equality with the sentinel, so any other length counts as finite.
     */
    val endless: Boolean get() = length == Float.MAX_VALUE

    fun walls(side: Side) = if (side == Side.LEFT) left else right

    fun hasWall(side: Side, y: Float): Boolean {
        val list = walls(side)
        // Binary search with inclusive ends, e.g. spans [0,4],[6,9] and y=5: mid 0 sends lo right,
        // mid 1 sends hi left, so it returns false.
        var lo = 0; var hi = list.size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val s = list[mid]
            when {
                y < s.y0 -> hi = mid - 1
                y > s.y1 -> lo = mid + 1
                else -> return true
            }
        }
        return false
    }

    /** Speed at world height y; falls back to the constant [speed] when unset. */
    var speedAt: ((Float) -> Float)? = null
    /**
     * A custom speed curve, when set, replaces the constant entirely.
     */
    fun speedFor(y: Float): Float = speedAt?.invoke(y) ?: speed

    /** Appends shifted wall spans; spans that touch at the seam merge into one. */
    private fun appendMerge(dy: Float, dst: MutableList<Span>, src: List<Span>) {
        for (s in src) {
            val a = s.y0 + dy; val b = s.y1 + dy
            val last = dst.lastOrNull()
            // Merges when the new span starts within 0.001 of the last end or overlaps it, e.g.
            // last 0..10 and new 10..14 become 0..14; maxOf keeps a longer earlier end.
            if (last != null && a <= last.y1 + 1e-3f) dst[dst.lastIndex] = Span(last.y0, maxOf(last.y1, b))
            else dst.add(Span(a, b))
        }
    }

    /** Append `o` shifted up by `dy`. */
    fun append(o: Level, dy: Float) {
        appendMerge(dy, left, o.left); appendMerge(dy, right, o.right)
        o.spikes.forEach { spikes.add(Spike(it.side, it.y0 + dy, it.y1 + dy, it.pulsePeriod, it.phase)) }
        o.rocks.forEach { rocks.add(Rock(it.x, it.y + dy, it.r, it.amp, it.period, it.phase, it.seed, it.ampY)) }
        o.lasers.forEach { lasers.add(Laser(it.side, it.y + dy, it.reach, it.on, it.off, it.phase)) }
        o.moons.forEach { moons.add(Moon(it.x, it.y + dy, it.r, it.range)) }
        o.dust.forEach { dust.add(Pickup(it.x, it.y + dy)) }
        o.stars.forEach { stars.add(Pickup(it.x, it.y + dy)) }
        o.coach.forEach { coach.add(Coach(it.y + dy, it.key)) }
    }

    fun sortAll() {
        spikes.sortBy { it.y0 }
        rocks.sortBy { it.y }
        lasers.sortBy { it.y }
        moons.sortBy { it.y }
        dust.sortBy { it.y }
        stars.sortBy { it.y }
        coach.sortBy { it.y }
    }
}
