/*
 * Searches for a sequence of idle or press actions that carries the player up a level to goalY,
 * and replays such a sequence as a step-by-step trace. solve reuses one Sim and, before each
 * branch, overwrites its state with a beam entry's State via copyFrom. It then runs a fixed number
 * of steps per decision and keeps each survivor as a fresh State copy. Nodes chain each action to
 * its parent, so beam entries share common prefixes, and result walks a chain back into a flat
 * array. replay feeds that array through a new Sim with the same step count.
 */
package com.soltazo.tetherflip.core

import kotlin.math.roundToInt

/* A small beam-search planner: at every decision point it tries both actions
   (idle / press), simulates the steps that follow and keeps the best-scoring
   distinct states for the next round. */

class Solver(
    private val level: Level,
    private val decision: Float = 0.10f,
    private val beamWidth: Int = 260,
    private val wantStars: Boolean = false
) {
    // simulation steps per decision at a fixed 1/120 s step
    private val steps = (decision / Sim.DT).roundToInt()

    /**
     * Parent-linked action history; a null parent marks the start, so a chain's length equals the
     * decisions taken.
     */
    private class Node(val parent: Node?, val action: Byte)

    class Result(val actions: ByteArray, val finished: Boolean, val stars: Int, val reachedY: Float)

    /**
     * Returns at the first clean finish unless wantStars is set. In that case it keeps searching
     * until every level star is collected or the decision budget runs out.
     */
    fun solve(startSide: Side, startY: Float = 1.5f, goalY: Float = level.length, maxSeconds: Float = 400f, startTime: Float = 0f): Result {
        val simT = Sim(level, false, false)
        simT.reset(startSide, startY)
        simT.s.t = startTime
        var beam = arrayListOf(State().also { it.copyFrom(simT.s) })
        var roots: ArrayList<Node?> = arrayListOf(null)

        var bestFinish: Pair<Node?, State>? = null
        var bestDead: Pair<Node?, Float>? = null
        // With the defaults, 400 / 0.10 gives 4000 decisions, each of 12 simulation steps (0.10 /
        // 0.00833 rounded).
        val maxDecisions = (maxSeconds / decision).toInt()

        val nextStates = ArrayList<State>(beamWidth * 2)
        val nextRoots = ArrayList<Node>(beamWidth * 2)
        val nextScores = ArrayList<Float>(beamWidth * 2)
        val seen = HashMap<Long, Int>(beamWidth * 4)

        for (d in 0 until maxDecisions) {
            nextStates.clear(); nextRoots.clear(); nextScores.clear(); seen.clear()
            for (k in beam.indices) {
                val base = beam[k]
                for (a in 0..1) {
                    simT.s.copyFrom(base)
                    // Action 1 toggles the hold: it releases if holding, otherwise presses.
                    if (a == 1) { if (simT.s.hold) simT.release() else simT.press() }
                    var n = 0
                    // Stops early on death or on reaching goalY, so y and cause reflect that
                    // moment rather than a later step.
                    while (n < steps && simT.s.alive && simT.s.y < goalY) { simT.step(); n++ }
                    val s = simT.s
                    val nd = Node(roots[k], a.toByte())
                    if (s.y >= goalY || s.finished) {
                        if (s.cause == Cause.NONE) {
                            // Replaced only for strictly more stars, so among equal-star finishes
                            // the earliest found is kept.
                            if (bestFinish == null || s.stars > bestFinish!!.second.stars) bestFinish = nd to State().also { it.copyFrom(s) }
                            if (!wantStars || s.stars >= level.stars.size) {
                                return result(bestFinish!!.first, true, bestFinish!!.second.stars, s.y)
                            }
                        }
                        // Finished or goal-crossing states never enter the next beam, even those
                        // that ended with a cause.
                        continue
                    }
                    if (!s.alive) {
                        // Remembers the deepest death so a failed search can still return the
                        // furthest partial path.
                        if (bestDead == null || s.y > bestDead!!.second) bestDead = nd to s.y
                        continue
                    }
                    // Example: y=20, stars=1, presses=5, scroll=18 gives 20 + 30 - 0.15 + 0.5 =
                    // 50.35, so one star outweighs many metres of height.
                    val score = s.y + s.stars * 30f - s.presses * 0.03f + (s.y - s.scroll) * 0.25f
                    val key = key(s)
                    val existing = seen[key]
                    // States that quantise to the same key are merged, keeping only the
                    // higher-scoring one with its path.
                    if (existing == null) {
                        seen[key] = nextStates.size
                        nextStates.add(State().also { it.copyFrom(s) }); nextRoots.add(nd); nextScores.add(score)
                    } else if (score > nextScores[existing]) {
                        nextStates[existing].copyFrom(s); nextRoots[existing] = nd; nextScores[existing] = score
                    }
                }
            }
            // Every branch either died or finished, so there is nothing left to expand.
            if (nextStates.isEmpty()) break
            val order = nextScores.indices.sortedByDescending { nextScores[it] }.take(beamWidth)
            beam = ArrayList(order.map { nextStates[it] })
            roots = ArrayList(order.map { nextRoots[it] })
        }
        return if (bestFinish != null) result(bestFinish!!.first, true, bestFinish!!.second.stars, goalY)
        else result(bestDead?.first, false, 0, bestDead?.second ?: startY)
    }

    private fun result(node: Node?, finished: Boolean, stars: Int, y: Float): Result {
        val list = ArrayList<Byte>()
        var n = node
        while (n != null) { list.add(n.action); n = n.parent }
        list.reverse()
        return Result(list.toByteArray(), finished, stars, y)
    }

    /**
     * Packs quantised position, velocity, flags, tether id, tether angle (only while tethered) and
     * collected stars into one Long. Distinct states can share a key, which makes them count as
     * duplicates. Example: x=0.5 gives 0.5/0.12 ≈ 4.17, rounded to 4.
     */
    private fun key(s: State): Long {
        val qx = (s.x / 0.12f).roundToInt().toLong()
        val qy = (s.y / 0.15f).roundToInt().toLong()
        val qvx = (s.vx / 0.6f).roundToInt().toLong()
        val qvy = (s.vy / 0.6f).roundToInt().toLong()
        val attached = if (s.attached) 1L else 0L
        val hold = if (s.hold) 2L else 0L
        val right = if (s.side == Side.RIGHT) 4L else 0L
        // Shifted by one so the untethered value -1 becomes 0.
        val tid = (s.tether + 1).toLong()
        var key = qy * 131 + qx
        key = key * 61 + qvx
        key = key * 61 + qvy
        key = key * 7 + attached + hold + right
        key = key * 257 + tid
        if (s.tether >= 0) key = key * 97 + (s.tAngle / 0.12f).roundToInt().toLong()
        key = key * 1031 + s.starMask.toLong()
        return key
    }

    /* Replays a found solution at the fixed timestep and records a flight
       trace (position, airborne, tethered) for every step. */
    class Sample(val x: Float, val y: Float, val airborne: Boolean, val tethered: Boolean)

    /**
     * Records one Sample after every simulation step, not one per decision. The trace therefore
     * holds up to steps × actions.size entries.
     */
    fun replay(actions: ByteArray, startSide: Side, startY: Float = 1.5f, startTime: Float = 0f): List<Sample> {
        val sim = Sim(level, false, false)
        sim.reset(startSide, startY)
        sim.s.t = startTime
        val out = ArrayList<Sample>()
        for (a in actions) {
            if (a == 1.toByte()) { if (sim.s.hold) sim.release() else sim.press() }
            var n = 0
            while (n < steps && sim.s.alive) {
                sim.step()
                out.add(Sample(sim.s.x, sim.s.y, !sim.s.attached, sim.s.tether >= 0))
                n++
            }
            // Actions after a death are ignored.
            if (!sim.s.alive) break
        }
        return out
    }
}
