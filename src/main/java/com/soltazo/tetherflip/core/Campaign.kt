/*
 * Produces each campaign course in three steps. First, plan picks a list of chunk kinds with
 * difficulties. Next, assemble asks a Generator for those chunks and stacks them along y between a
 * flat intro and a docking run. Last, prove solves the course with a Solver, places pickups with
 * decorate, and replays the solver's actions through Sim. build retries with new seeds until a
 * course passes proof. Every random choice comes from a seed computed from sector, index and
 * attempt, so the same course appears on every run.
 */
package com.soltazo.tetherflip.core

import kotlin.random.Random

/**
 * The campaign: sector 1 hand-authored beat by beat for its first courses,
 * the rest seeded procedural. The procedural plan is deterministic in
 * (sector, index) so a course looks the same every run.
 */
object Campaign {
    const val SECTORS = 3
    /**
     * Also sets the divisor for the default difficulty in plan.
     */
    const val PER_SECTOR = 12
    const val INTRO = 7f                 // rising ground at the start of every course

    /** Difficulty ladder. */
    fun speed(sector: Int, index: Int): Float = 5.6f + sector * 0.55f + index * 0.07f

    /**
     * The beat-by-beat course description: each beat is a chunk kind and its
     * difficulty. Early courses of each sector are authored; later ones are
     * seeded procedural.
     */
    fun plan(sector: Int, index: Int, rng: Random): List<Pair<Kind, Float>> {
        // Default difficulty ramps from 0 at index 0 to 1 at index 11. Example: index 6 gives
        // 6/11, about 0.545.
        val d = index / (PER_SECTOR - 1f)
        val list = ArrayList<Pair<Kind, Float>>()
        // Every difficulty is clamped to 0..1, including explicit values.
        fun add(kind: Kind, dd: Float = d) { list.add(kind to dd.coerceIn(0f, 1f)) }
        when (sector) {
            0 -> when (index) { // Tutorial sector — one beat per mechanic
                0 -> { add(Kind.RUN); add(Kind.GAP); add(Kind.RUN); add(Kind.GAP, 0f); add(Kind.GAP, 0.1f) }
                1 -> { add(Kind.GAP, 0f); add(Kind.ZIGZAG, 0f); add(Kind.GAP, 0.1f); add(Kind.ZIGZAG, 0.1f) }
                2 -> { add(Kind.SPIKES, 0f); add(Kind.GAP, 0.1f); add(Kind.SPIKES, 0.1f); add(Kind.ZIGZAG, 0.15f) }
                3 -> { add(Kind.SPIKE_GAP, 0f); add(Kind.SPIKES, 0.2f); add(Kind.SPIKE_GAP, 0.15f); add(Kind.ZIGZAG, 0.2f) }
                4 -> { add(Kind.ROCK, 0f); add(Kind.GAP, 0.3f); add(Kind.ROCK, 0.15f); add(Kind.SPIKES, 0.3f); add(Kind.ROCK, 0.2f) }
                else -> {
                    // Remaining courses: a random mix of the sector's kinds.
                    val pool = listOf(Kind.GAP, Kind.ZIGZAG, Kind.SPIKES, Kind.SPIKE_GAP, Kind.ROCK)
                    // The beat count grows with index: index 5 gives 5/2+4 = 6 beats, and index 11
                    // gives 9.
                    repeat(index / 2 + 4) { add(pool[rng.nextInt(pool.size)]) }
                }
            }
            1 -> when (index) { // Second sector introduces the moon
                0 -> { add(Kind.VOID_MOON); add(Kind.RUN); add(Kind.VOID_MOON); add(Kind.GAP, 0.2f); add(Kind.VOID_MOON, 0.1f) }
                1 -> { add(Kind.VOID_MOON, 0.15f); add(Kind.ZIGZAG, 0.3f); add(Kind.VOID_MOON, 0.2f); add(Kind.SPIKES, 0.3f) }
                2 -> { add(Kind.MOON_SPIKES, 0f); add(Kind.GAP, 0.3f); add(Kind.MOON_SPIKES, 0.15f); add(Kind.VOID_MOON, 0.25f) }
                3 -> { add(Kind.MOON_CHAIN, 0f); add(Kind.SPIKE_GAP, 0.3f); add(Kind.MOON_CHAIN, 0.1f); add(Kind.VOID_MOON, 0.3f) }
                else -> {
                    val pool = listOf(Kind.VOID_MOON, Kind.MOON_CHAIN, Kind.MOON_SPIKES, Kind.ZIGZAG, Kind.SPIKE_GAP, Kind.ROCK, Kind.SPIKES)
                    // Even beats draw from the first three kinds and odd beats from the last four,
                    // so moon chunks alternate with ground hazards.
                    repeat(index / 2 + 4) { i -> add(pool[if (i % 2 == 0) rng.nextInt(3) else 3 + rng.nextInt(4)]) }
                }
            }
            else -> when (index) { // Last sector: swaying rocks, lasers
                0 -> { add(Kind.ROCK_SWAY); add(Kind.GAP, 0.4f); add(Kind.ROCK_SWAY, 0.1f); add(Kind.VOID_MOON, 0.3f); add(Kind.ROCK_SWAY, 0.2f) }
                1 -> { add(Kind.LASER, 0f); add(Kind.ZIGZAG, 0.4f); add(Kind.LASER, 0.1f); add(Kind.MOON_CHAIN, 0.2f); add(Kind.LASER, 0.2f) }
                else -> {
                    val pool = listOf(Kind.ROCK_SWAY, Kind.LASER, Kind.MOON_CHAIN, Kind.VOID_MOON, Kind.MOON_SPIKES, Kind.ZIGZAG, Kind.SPIKE_GAP, Kind.SPIKES, Kind.ROCK)
                    // Covers every sector other than 0 and 1. Even beats are ROCK_SWAY or LASER,
                    // and odd beats come from the other seven kinds. Difficulty is 0.1 + 0.85d, so
                    // index 11 gives 0.95 and index 2 gives about 0.25.
                    repeat(index / 2 + 5) { i -> add(pool[if (i % 2 == 0) rng.nextInt(2) else 2 + rng.nextInt(7)], 0.1f + 0.85f * d) }
                }
            }
        }
        return list
    }

    /** Teaching copy that fires the first time a mechanic appears in a course. */
    private fun coachFor(kind: Kind): String? = when (kind) {
        Kind.GAP -> "gap"
        Kind.ZIGZAG -> "zigzag"
        // Both spike kinds share one key, but assemble tracks first appearances by kind, so a
        // course with both can show this hint twice.
        Kind.SPIKES, Kind.SPIKE_GAP -> "spikes"
        Kind.ROCK -> "rock"
        Kind.VOID_MOON -> "tether"
        Kind.MOON_CHAIN -> "chain"
        Kind.MOON_SPIKES -> "over"
        Kind.ROCK_SWAY -> "sway"
        Kind.LASER -> "laser"
        else -> null
    }

    /**
     * Build a level and prove it. On the first five courses, early attempts
     * force the first beat start-side-left and add coaching; if a course cannot
     * be proven the seed is bumped deterministically and it is regenerated.
     * Returns a course whose reference solve touches every star and ends alive.
     */
    fun build(sector: Int, index: Int): Level {
        for (attempt in 0 until 12) {
            // Example: sector 1, index 2, attempt 0 gives 103*7919 = 815657, and each further
            // attempt adds 104729. prove receives seed+1, so decoration uses a different stream
            // from assembly.
            val seed = ((sector * 100 + index + 1) * 7919) + attempt * 104729
            val r = Random(seed)
            // The left-side constraint and coaching apply only to indices 0..4 during the first
            // six attempts. Later attempts drop them, giving a course that keeps failing proof
            // more freedom.
            val level = assemble(sector, index, r, forceLeft = index < 5 && attempt < 6)
            if (prove(level, Random(seed + 1))) return level
        }
        // After 12 failures, error throws IllegalStateException with a 1-based course label.
        error("course ${sector + 1}-${index + 1} could not be proven")
    }

    private fun assemble(sector: Int, index: Int, r: Random, forceLeft: Boolean): Level {
        val speed = speed(sector, index)
        val sg = Generator(speed)
        val level = Level("${sector + 1}-${index + 1}", sector, index, speed, 0f)
        // rising ground — both sides
        level.left.add(Span(0f, INTRO))
        level.right.add(Span(0f, INTRO))
        if (sector == 0 && index == 0) level.coach.add(Coach(1.2f, "flip"))
        // y is where the next chunk starts, so the first chunk begins right after the intro
        // ground.
        var y = INTRO
        val seen = HashSet<Kind>()
        var forced = false
        for ((i, beat) in plan(sector, index, r).withIndex()) {
            val (kind, dd) = beat
            // Only the first beat that is not RUN is forced to Side.LEFT; forced makes sure this
            // happens once.
            val force = forceLeft && !forced && kind != Kind.RUN
            if (force) forced = true
            val chunk = sg.validChunk(kind, dd, r, if (force) Side.LEFT else null)
            // seen.add is true only on a kind's first appearance, so each kind's hint is placed at
            // most once, and only while forceLeft is on.
            if (forceLeft && seen.add(kind)) {
                if (sector != 0 || index != 0 || kind != Kind.GAP) { // the tutorial course teaches inside its play
                    // The hint sits 1.5 units before the chunk starts.
                    coachFor(kind)?.let { level.coach.add(Coach(y - 1.5f, it)) }
                }
            }
            level.append(chunk, y)
            // Advancing by chunk length keeps chunks contiguous with no overlap.
            y += chunk.length
        }
        // the docking run — solid ground to the end
        val dock = Level("dock", 0, 0, speed, 0f)
        dock.left.add(Span(0f, 9f)); dock.right.add(Span(0f, 9f))
        level.append(dock, y)
        // The course ends 3 units into the 9-unit dock, so decorate's default toY (length - 4)
        // falls 1 unit before the dock.
        level.length = y + 3f
        level.sortAll()
        return level
    }

    /**
     * Proof: solve the course from the left side, place stars and dust along
     * the reference line, then replay it through the real Sim. Returns true
     * when the replay finishes with all stars.
     */
    private fun prove(level: Level, r: Random): Boolean {
        val solver = Solver(level, beamWidth = 220)
        val reference = solver.solve(Side.LEFT)
        // An unsolved course returns false, so build moves on to the next seed.
        if (!reference.finished) return false
        // The replay turns the action list into position samples along the reference line, which
        // decorate uses to place pickups.
        val riders = solver.replay(reference.actions, Side.LEFT)
        decorate(level, riders, r, stars = true)
        // belt and braces: replay through the real Sim scores too
        val sim = Sim(level, false, true)
        sim.reset(Side.LEFT)
        // Each action advances the sim 12 steps.
        val perPress = 12
        for (a in reference.actions) {
            // Action 1 toggles the hold, releasing if held and pressing otherwise; any other value
            // keeps the current input. Steps stop once the rider is dead.
            if (a.toInt() == 1) if (sim.s.hold) sim.release() else sim.press()
            repeat(perPress) { if (sim.s.alive) sim.step() }
        }
        // The course passes only if the replay finishes and collects every star decorate placed.
        return sim.s.finished && sim.s.stars == level.stars.size
    }

    /**
     * Place dust marbles along a reference trajectory. [fromY]..[toY] clamps the
     * band. When [stars] is set, at most one star is taken from each third of
     * the band (the rider's own position, where it can really be reached).
     */
    fun decorate(
        lvl: Level,
        path: List<Solver.Sample>,
        rng: Random,
        stars: Boolean,
        fromY: Float = INTRO,
        toY: Float = lvl.length - 4f,
    ) {
        // Keeps samples whose y lies in fromY..toY, inclusive.
        val band = path.filter { it.y in fromY..toY }
        if (band.isEmpty()) return
        if (stars) {
            val span = toY - fromY
            for (k in 0 until 3) {
                // Each third is trimmed 1.5 units at both ends. Example: fromY 7, toY 97 gives
                // span 90, so the first third is 8.5..35.5.
                val a = fromY + span * k / 3f + 1.5f; val b = fromY + span * (k + 1) / 3f - 1.5f
                val seg = band.filter { it.y in a..b }
                if (seg.isEmpty()) continue
                // Tethered samples are preferred, then airborne samples with |x| < 1.6, then any
                // sample in the segment.
                val best = seg.filter { it.tethered }.ifEmpty { seg.filter { it.airborne && kotlin.math.abs(it.x) < 1.6f } }.ifEmpty { seg }
                val pick = best[rng.nextInt(best.size)]
                lvl.stars.add(Pickup(pick.x, pick.y))
            }
        }
        // dust: the whole reference line, subsampled by spacing
        var acc = 0f; var lx = Float.NaN; var ly = 0f
        for (s in band) {
            if (!lx.isNaN()) acc += kotlin.math.hypot(s.x - lx, s.y - ly)
            lx = s.x; ly = s.y
            // Dust is spaced every 1.5 units in the air and every 3.4 on the ground, and acc
            // resets after each placement.
            val step = if (s.airborne) 1.5f else 3.4f
            if (acc >= step) {
                acc = 0f
                // Dust is not placed within 1.4 units of any star.
                if (lvl.stars.none { kotlin.math.hypot(it.x - s.x, it.y - s.y) < 1.4f }) {
                    lvl.dust.add(Pickup(s.x, s.y))
                }
            }
        }
        lvl.sortAll()
    }
}
