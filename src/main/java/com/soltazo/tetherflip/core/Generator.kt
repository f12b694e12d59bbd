/*
 * Builds one randomized track chunk of a requested kind, scaling obstacle sizes and spacing by
 * difficulty d, with lengths in units of m = speed / 6. As obstacles are laid, the cursor y
 * advances and wall openings are collected per side. addSpans then turns those openings into solid
 * wall spans that cover 0 to length. validChunk wraps chunk with valid, which runs the solver from
 * each side, and retries at easier difficulty until it settles for a plain run.
 */
package com.soltazo.tetherflip.core

import kotlin.random.Random

/** Chunk generator + reachability validator. */
class Generator(private val speed: Float) {
    /**
     * t = 0 gives a and t = 1 gives b, so lerp(4.6f, 3.4f, d) shrinks spacing as d rises.
     */
    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
    private fun Random.randomRange(a: Float, b: Float) = a + nextFloat() * (b - a)

    fun chunk(kind: Kind, d: Float, rng: Random, side: Side? = null): Level {
        val c = Level("chunk", 0, 0, speed, 0f)
        // With speed 12, m = 2 and the cursor starts at 5, so every chunk opens with 2.5 m of
        // plain wall before its obstacles.
        val m = speed / 6f
        var y = m * 2.5f
        val lead = y
        val gapsL = ArrayList<Pair<Float, Float>>()
        val gapsR = ArrayList<Pair<Float, Float>>()
        val s0 = side ?: if (rng.nextBoolean()) Side.LEFT
        else Side.RIGHT

        // Records an opening from a to b in that side's wall; overlapping openings are allowed
        // because addSpans merges them.
        fun addGap(side: Side, a: Float, b: Float) =
            (if (side == Side.LEFT) gapsL else gapsR)
                .add(a to b)

        when (kind) {
            Kind.RUN -> y += rng.randomRange(5f, 8f) * m

            Kind.GAP -> {
                val len = rng.randomRange(lerp(4f, 6f, d), lerp(6.5f, 10f, d)) * m
                addGap(s0, y, y + len); y += len
            }

            Kind.ZIGZAG -> {
                // The Int is capped at 3, so for d in 0..1 this gives 2 to 5 alternating gaps; for
                // example, d = 1 with a roll of 0.6 yields 2 + 3 = 5.
                val n = 2 + (d * 2.5f + rng.nextFloat()).toInt().coerceAtMost(3)
                var s = s0
                repeat(n) {
                    val len = rng.randomRange(3.5f, lerp(5f, 6.5f, d)) * m
                    addGap(s, y, y + len); y += len
                    y += rng.randomRange(lerp(4.6f, 3.4f, d), lerp(6f, 4.4f, d)) * m
                    s = s.other
                }
            }

            Kind.SPIKES -> {
                // d = 0 always yields one spike and d = 0.5 yields two; each later spike switches
                // side with probability 0.65.
                val n = 1 + (d * 2f + rng.nextFloat()).toInt()
                var s = s0
                repeat(n) {
                    val len = rng.randomRange(2.5f, lerp(4.5f, 8f, d)) * m
                    c.spikes += Spike(s, y, y + len)
                    y += len + rng.randomRange(lerp(4.5f, 3.3f, d), lerp(6f, 4.2f, d)) * m
                    if (rng.nextFloat() < 0.65f) s = s.other
                }
            }

            Kind.SPIKE_GAP -> {
                val len = rng.randomRange(3f, lerp(5f, 7f, d)) * m
                c.spikes += Spike(s0, y, y + len)
                val off = rng.randomRange(lerp(3.8f, 2.8f, d), lerp(5f, 3.6f, d)) * m
                val gl = rng.randomRange(3.5f, lerp(5.5f, 7f, d)) * m
                // The opposite wall opens only after the spike ends plus the clearance off, so
                // spike and gap never overlap along y.
                addGap(s0.other, y + len + off, y + len + off + gl)
                y += len + off + gl
            }

            Kind.ROCK -> {
                val n = 1 + (d * 2f + rng.nextFloat() * 0.8f).toInt()
                repeat(n) {
                    val r = rng.randomRange(0.55f, lerp(0.75f, 0.95f, d))
                    val x = rng.randomRange(-1.30f, 1.30f)
                    c.rocks += Rock(x, y + m * 1.5f, r, seed = rng.nextInt())
                    // The chance of a gap grows from 0.35 at d = 0 to 0.65 at d = 1; the gap
                    // starts 2 units past the rock centre, on the wall away from the rock's x.
                    if (rng.nextFloat() < 0.35f + d * 0.30f) {
                        // wrap gap on the free side so the rock can be hooked around
                        val side = if (x < 0f) Side.RIGHT
                        else Side.LEFT
                        addGap(side, y + m * 1.5f + 2f, y + m * 1.5f + 2f + rng.randomRange(3f, 5f) * m)
                    }
                    y += rng.randomRange(lerp(7f, 5f, d), lerp(9f, 6.5f, d)) * m
                }
            }

            Kind.ROCK_SWAY -> {
                val n = 1 + (d * 2f + rng.nextFloat()).toInt()
                repeat(n) {
                    val r = rng.randomRange(0.55f, 0.80f)
                    c.rocks += Rock(
                        0f, y + m * 1.5f, r,
                        amp = rng.randomRange(lerp(0.9f, 1.4f, d), lerp(1.4f, 1.9f, d)),
                        period = rng.randomRange(lerp(2.6f, 1.8f, d), lerp(3.2f, 2.3f, d)),
                        phase = rng.randomRange(0f, 6.28f), seed = rng.nextInt()
                    )
                    y += rng.randomRange(lerp(6.5f, 4.8f, d), lerp(8.5f, 6f, d)) * m
                }
            }

            Kind.LASER -> {
                val n = 1 + (d * 2.5f + rng.nextFloat()).toInt()
                var s = s0
                repeat(n) {
                    val phased = rng.nextFloat() < 0.25f + 0.25f * d
                    // Phased beams get a fixed long reach of 6.2 and shorter on times, while the
                    // others reach 2.6 to 3.6.
                    val reach = if (phased) 6.2f else rng.randomRange(2.6f, 3.6f)
                    val on = if (phased) rng.randomRange(0.6f, lerp(0.9f, 1.3f, d))
                             else rng.randomRange(0.9f, 1.6f)
                    val off = if (phased) rng.randomRange(lerp(1.3f, 0.95f, d), lerp(1.7f, 1.2f, d))
                              else rng.randomRange(0.6f, 1.1f)
                    c.lasers += Laser(s, y + m * 1.2f, reach, on, off, rng.randomRange(0f, on + off))
                    y += rng.randomRange(lerp(5f, 3.6f, d), lerp(6.5f, 4.6f, d)) * m
                    s = s.other
                }
            }

            Kind.VOID_MOON -> {
                val len = rng.randomRange(lerp(4f, 5.2f, d), lerp(5.4f, 7f, d)) * m
                val mx = rng.randomRange(-0.4f, 0.4f)
                // The moon sits 20 to 45 percent into the stretch where both walls are open, from
                // y + 0.5 to y + len.
                c.moons += Moon(mx, y + len * rng.randomRange(0.2f, 0.45f) + 0.6f, 0.58f, 3.25f)
                addGap(Side.LEFT, y + 0.5f, y + len)
                addGap(Side.RIGHT, y + 0.5f, y + len)
                y += len
            }

            Kind.MOON_CHAIN -> {
                val n = 2 + (d * 1.4f + rng.nextFloat() * 0.6f).toInt()
                val start = y
                var mx = if (rng.nextBoolean()) -0.7f else 0.7f
                var my = y + 1.6f
                repeat(n) {
                    c.moons += Moon(mx, my, 0.52f, 3.15f)
                    my += rng.randomRange(lerp(4.4f, 5.2f, d), lerp(5.2f, 6.2f, d)) * m
                    mx = -mx
                }
                // The openings end 1.4 to 3 m short of the last advanced moon position, and y
                // resumes at that end rather than at my.
                val end = my - rng.randomRange(lerp(2.2f, 1.4f, d), lerp(3.0f, 2.0f, d)) * m
                addGap(Side.LEFT, start + 0.5f, end)
                addGap(Side.RIGHT, start + 0.5f, end)
                y = end
            }

            Kind.MOON_SPIKES -> {
                val len = rng.randomRange(lerp(4.5f, 5.5f, d), lerp(5.5f, 7f, d)) * m
                c.moons += Moon(rng.randomRange(-0.3f, 0.3f), y + len * 0.35f + 0.5f, 0.58f, 3.25f)
                c.spikes += Spike(Side.LEFT, y + 0.6f, y + len)
                c.spikes += Spike(Side.RIGHT, y + 0.6f, y + len)
                y += len
            }

            Kind.ORBIT_ROCK -> {
                val n = 1 + (d * 2f).toInt()
                repeat(n) {
                    c.rocks += Rock(
                        0f, y + m * 2f, 0.62f,
                        amp = lerp(0.8f, 1.25f, d), period = lerp(3.8f, 2.8f, d),
                        phase = rng.randomRange(0f, 6.28f), seed = rng.nextInt(),
                        ampY = lerp(0.45f, 0.8f, d)
                    )
                    y += lerp(8f, 6f, d) * m
                }
            }

            Kind.PULSE_CRYSTALS -> {
                var s = s0
                val n = 1 + (d * 2f).toInt()
                repeat(n) {
                    val len = lerp(3f, 5f, d) * m
                    val period = lerp(3.8f, 2.8f, d)
                    c.spikes += Spike(s, y, y + len, period, rng.randomRange(0f, period))
                    y += len + lerp(6f, 4.5f, d) * m
                    s = s.other
                }
            }

            Kind.RELAY_BEAMS -> {
                val period = lerp(3.4f, 2.8f, d)
                var s = s0
                val n = 2 + (d * 2f).toInt()
                repeat(n) { i ->
                    c.lasers += Laser(
                        s, y + m * 1.0f, reach = lerp(2.1f, 2.8f, d),
                        on = period * 0.42f, off = period * 0.58f,
                        phase = (i % 2) * period * 0.5f
                    )
                    y += lerp(6.8f, 4.8f, d) * m
                    s = s.other
                }
            }
        }
        // Adds 5 m of trailing track after the last obstacle; both walls run up to the length set
        // here.
        y += m * 5f
        c.length = y
        addSpans(y, gapsL, c.left)
        addSpans(y, gapsR, c.right)
        check(lead >= 0f) { "unreachable" }
        c.sortAll()
        return c
    }

    /**
     * Walks the openings in start order, with a marking the end of the covered region, and emits
     * wall between openings. For example, gaps (5, 9) and (7, 12) with y = 20 give spans (0, 5)
     * and (12, 20), because the overlap merges into one opening.
     */
    private fun addSpans(y: Float, gaps: List<Pair<Float, Float>>, out: ArrayList<Span>) {
        var a = 0f
        for ((g0, g1) in gaps.sortedBy { it.first }) {
            if (g0 > a) out += Span(a, g0)
            a = maxOf(a, g1)
        }
        if (a < y) out += Span(a, y)
    }

    /**
     * A chunk passes only if solve, called for every Side entry from 0.2 to length - 0.5, reports
     * finished.
     */
    fun valid(c: Level): Boolean =
        Side.entries.all { s ->
            Solver(c, beamWidth = 160).solve(s, 0.2f, c.length - 0.5f, 60f).finished
        }

    fun validChunk(kind: Kind, d: Float, rng: Random,
                   side: Side? = null): Level {
        var dd = d
        for (k in 0 until 40) {
            val cand = chunk(kind, dd, rng, side)
            if (valid(cand)) return cand
            // After every eighth failed attempt d drops by 0.15, floored at 0, so 0.5 becomes
            // 0.35, 0.2, 0.05 and then 0; the drop after the fortieth try has no effect.
            if (k % 8 == 7) dd = maxOf(0f, dd - 0.15f)
        }
        // After 40 failures it returns a RUN chunk at d = 0 on a random side, without passing it
        // through valid.
        return chunk(Kind.RUN, 0f, rng)
    }
}
