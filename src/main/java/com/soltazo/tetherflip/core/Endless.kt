/*
 * Generates an endless run one segment at a time. makeNext picks a kind from a pool that widens as
 * the count grows and builds the segment at rising speed and difficulty, but does not touch the
 * shared level. attach then appends the segment at builtTo and records its start and speed for
 * speedAt. Every random choice draws from the single rng, so the same seed and call order give the
 * same run.
 */
package com.soltazo.tetherflip.core

import kotlin.random.Random

/**
 * Бесконечный режим. Сегменты генерируются по одному и дописываются в конец общего уровня;
 * скорость растёт с номером сегмента до [MAX]. Новые виды сегментов сначала появляются
 * уроком на минимальной сложности, потом входят в общий набор.
 */
class Endless(seed: Long) {
    companion object {
        const val START = 6f
        const val MAX = 9.6f
    }

    /**
     * Float.MAX_VALUE keeps the level open-ended; real content ends at builtTo.
     */
    val level = Level("endless", -1, 0, START, Float.MAX_VALUE)

    // начало каждого сегмента по y и его скорость
    private val bounds = ArrayList<Float>()
    /**
     * Parallel to bounds. bounds stays ascending as long as segment lengths are non-negative,
     * which the binary search relies on.
     */
    private val speeds = ArrayList<Float>()

    private val rng = Random(seed)
    var builtTo = 7f
        private set
    private var count = 0

    /**
     * The first 7 units are plain walls at speed START, which matches builtTo's initial value.
     */
    init {
        level.left.add(Span(0f, 7f)); level.right.add(Span(0f, 7f))
        bounds.add(0f); speeds.add(START)
        level.speedAt = { y -> speedAt(y) }
    }

    fun speedAt(y: Float): Float {
        var a = 0; var b = bounds.size - 1
        // Finds the last bound not above y. With bounds [0, 7, 19] and y = 10 it returns index 1;
        // a y below 0 falls back to index 0.
        while (a < b) { val m = (a + b + 1) ushr 1; if (bounds[m] <= y) a = m else b = m - 1 }
        return speeds[a]
    }

    /** Строит следующий сегмент и возвращает его вместе с его скоростью; в уровень он не добавляется. */
    fun makeNext(): Pair<Level, Float> {
        // Speed rises by 0.09 per segment and reaches MAX at segment 40 (6 + 0.09·40 = 9.6).
        // Difficulty reaches 1 at segment 26.
        val speed = (START + 0.09f * count).coerceAtMost(MAX)
        val diff = (count / 26f).coerceAtMost(1f)

        // новые виды: уроки на 7, 9 и 11 сегменте, в общем наборе с 12-го
        val mixed = listOf(Kind.ORBIT_ROCK, Kind.PULSE_CRYSTALS, Kind.RELAY_BEAMS)
        val pool = when {
            count < 3 -> listOf(Kind.GAP, Kind.ZIGZAG, Kind.SPIKES)
            count < 7 -> listOf(Kind.GAP, Kind.ZIGZAG, Kind.SPIKES,
                Kind.SPIKE_GAP, Kind.ROCK, Kind.VOID_MOON)
            count < 12 -> Kind.entries.filter { it != Kind.RUN && it !in mixed }
            else -> Kind.entries.filter { it != Kind.RUN }
        }
        val lesson = when (count) {
            7 -> Kind.ORBIT_ROCK; 9 -> Kind.PULSE_CRYSTALS; 11 -> Kind.RELAY_BEAMS; else -> null
        }
        val kind = lesson ?: pool[rng.nextInt(pool.size)]
        val seg = Generator(speed).validChunk(kind,
            // урок идёт на минимальной сложности
            d = if (lesson != null) 0f else diff, rng = rng)
        // A coach hint is added only if the generated segment actually shows the taught feature.
        if (lesson != null) {
            val taught = when (lesson) {
                Kind.ORBIT_ROCK -> seg.rocks.any { it.ampY != 0f }
                Kind.PULSE_CRYSTALS -> seg.spikes.any { it.pulsePeriod > 0f }
                else -> seg.lasers.size >= 2
            }
            val key = if (taught) when (lesson) {
                Kind.ORBIT_ROCK -> "orbit"; Kind.PULSE_CRYSTALS -> "pulse"; else -> "relay"
            } else null
            if (key != null) seg.coach.add(Coach(0.5f, key))
        }
        // украшения расставляются по трассе, найденной солвером
        val solver = Solver(seg)
        val entry = if (rng.nextBoolean()) Side.LEFT else Side.RIGHT
        // Decorations are placed only when the solver finishes the segment from a randomly chosen
        // side; otherwise the segment stays bare.
        val r = solver.solve(entry, 0.2f, seg.length - 0.5f, 60f)
        if (r.finished) {
            val trace = solver.replay(r.actions, entry, 0.2f)
            Campaign.decorate(seg, trace, rng = rng, stars = false, fromY = 0.5f, toY = seg.length - 3f)
        }
        count++
        return seg to speed
    }

    /** Добавляет сегмент в конец уровня. */
    fun attach(chunk: Pair<Level, Float>) {
        // The start is recorded before builtTo advances, so the new speed applies from the
        // segment's own first y.
        bounds.add(builtTo); speeds.add(chunk.second)
        level.append(chunk.first, dy = builtTo)
        builtTo += chunk.first.length
        level.sortAll()
    }
}
