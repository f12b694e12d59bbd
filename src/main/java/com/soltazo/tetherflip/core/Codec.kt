/*
 * Converts lists of Level objects to and from a line-based text format with one tagged entity per
 * line, and holds a command-line entry point that builds the whole campaign and saves it. write
 * emits an L header, then walls, spikes, rocks, lasers, moons, dust, stars and coach hints, and
 * closes each level with E. read reverses this: it collects entities into the current level until
 * E closes it.
 */
package com.soltazo.tetherflip.core

import java.io.File
import java.util.Locale

/**
 * Текстовый формат уровней: по одной сущности на строке, числа с точкой
 * в качестве десятичного разделителя (независимо от локали).
 *
 *   L <id> <sector> <index> <speed> <length>
 *   W <L|R> <y0> <y1>
 *   S <L|R> <y0> <y1> [<pulsePeriod> <phase>]
 *   K <x> <y> <r> <amp> <period> <phase> <seed> [<ampY>]
 *   Z <L|R> <y> <reach> <on> <off> <phase>
 *   M <x> <y> <r> <range>
 *   D <x> <y>
 *   T <x> <y>
 *   C <y> <key>
 *   E
 */
object Codec {

    /**
     * Uses three decimals with Locale.US, so 1.23456f becomes "1.235" and the separator is always
     * a dot; finer precision is lost on a round trip.
     */
    private fun Float.f(): String = String.format(Locale.US, "%.3f", this)

    fun write(levels: List<Level>): String = buildString {
        for (l in levels) {
            appendLine("L ${l.id} ${l.sector} ${l.index} ${l.speed.f()} ${l.length.f()}")
            for (s in l.left) appendLine("W L ${s.y0.f()} ${s.y1.f()}")
            for (s in l.right) appendLine("W R ${s.y0.f()} ${s.y1.f()}")
            // Pulse fields are written only for pulsing spikes. read fills both with 0 when they
            // are absent, so a static spike round-trips unchanged.
            for (s in l.spikes) appendLine("S ${s.side.name[0]} ${s.y0.f()} ${s.y1.f()}" +
                (if (s.pulsePeriod > 0f) " ${s.pulsePeriod.f()} ${s.phase.f()}" else ""))
            // ampY is optional in the same way: it is written only when nonzero and read back as 0
            // otherwise.
            for (k in l.rocks) appendLine("K ${k.x.f()} ${k.y.f()} ${k.r.f()} ${k.amp.f()} ${k.period.f()} ${k.phase.f()} ${k.seed}" + (if (k.ampY != 0f) " ${k.ampY.f()}" else ""))
            for (lz in l.lasers) appendLine("Z ${lz.side.name[0]} ${lz.y.f()} ${lz.reach.f()} ${lz.on.f()} ${lz.off.f()} ${lz.phase.f()}")
            for (m in l.moons) appendLine("M ${m.x.f()} ${m.y.f()} ${m.r.f()} ${m.range.f()}")
            for (d in l.dust) appendLine("D ${d.x.f()} ${d.y.f()}")
            for (s in l.stars) appendLine("T ${s.x.f()} ${s.y.f()}")
            for (c in l.coach) appendLine("C ${c.y.f()} ${c.key}")
            appendLine("E")
        }
    }

    fun read(text: String): List<Level> {
        val out = ArrayList<Level>()
        var cur: Level? = null
        for (line in text.lineSequence()) {
            // Fields must be separated by single spaces; a double space yields an empty token and
            // shifts every later index.
            val p = line.trim().split(' ')
            // Blank lines are skipped. split never returns an empty list, so the second check does
            // the work.
            if (p.isEmpty() || p[0].isEmpty()) continue
            // Unknown tags are ignored. Entity lines must come after an L line, because cur is
            // null before the first header and after each E. Any side letter other than L reads as
            // RIGHT. E sorts the level's entities before storing it.
            when (p[0]) {
                "L" -> cur = Level(p[1], p[2].toInt(), p[3].toInt(), p[4].toFloat(), p[5].toFloat())
                "W" -> (if (p[1] == "L") cur!!.left else cur!!.right).add(Span(p[2].toFloat(), p[3].toFloat()))
                "S" -> cur!!.spikes.add(Spike(if (p[1] == "L") Side.LEFT else Side.RIGHT, p[2].toFloat(), p[3].toFloat(), p.getOrNull(4)?.toFloat() ?: 0f, p.getOrNull(5)?.toFloat() ?: 0f))
                "K" -> cur!!.rocks.add(Rock(p[1].toFloat(), p[2].toFloat(), p[3].toFloat(), p[4].toFloat(), p[5].toFloat(), p[6].toFloat(), p[7].toInt(), p.getOrNull(8)?.toFloat() ?: 0f))
                "M" -> cur!!.moons.add(Moon(p[1].toFloat(), p[2].toFloat(), p[3].toFloat(), p[4].toFloat()))
                "D" -> cur!!.dust.add(Pickup(p[1].toFloat(), p[2].toFloat()))
                "T" -> cur!!.stars.add(Pickup(p[1].toFloat(), p[2].toFloat()))
                "Z" -> cur!!.lasers.add(Laser(if (p[1] == "L") Side.LEFT else Side.RIGHT, p[2].toFloat(), p[3].toFloat(), p[4].toFloat(), p[5].toFloat(), p[6].toFloat()))
                "C" -> cur!!.coach.add(Coach(p[1].toFloat(), p[2]))
                "E" -> { cur!!.sortAll(); out.add(cur!!); cur = null }
            }
        }
        // A level without a closing E line is not added.
        return out
    }
}

/** Собирает все уровни кампании и записывает их в файл, указанный первым аргументом. */
fun main(args: Array<String>) {
    // Builds 3 sectors of 12 courses, 36 in all, and prints each course's size and entity counts.
    val t0 = System.currentTimeMillis()
    val levels = ArrayList<Level>()
    for (s in 0 until 3) {
        for (i in 0 until 12) {
            val l = Campaign.build(s, i)
            println("course ${l.id}: length ${"%.0f".format(l.length)}, speed ${"%.2f".format(l.speed)}, moons ${l.moons.size}, spikes ${l.spikes.size}, rocks ${l.rocks.size}, lasers ${l.lasers.size}, dust ${l.dust.size}, stars ${l.stars.size}")
            levels.add(l)
        }
    }
    // args[0] is the output path; missing parent directories are created first.
    File(args[0]).apply {
        parentFile?.mkdirs()
        writeText(Codec.write(levels))
    }
    // Integer division means only whole seconds are shown.
    println("wrote ${levels.size} courses in ${(System.currentTimeMillis() - t0) / 1000}s")
}
