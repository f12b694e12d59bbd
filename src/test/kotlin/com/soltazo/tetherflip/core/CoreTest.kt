/*
 * Exercises the game core without Android: the campaign builder, the solver, Sim and Endless.
 * plays bridges Solver and Sim by feeding the solver's actions back into a fresh Sim.
 */
package com.soltazo.tetherflip.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class CoreTest {
    /** Replays the solver's actions through the real Sim, 12 steps a decision, as Campaign.prove does. */
    private fun plays(l: Level, side: Side): Boolean {
        // A route the solver cannot finish from this side fails at once.
        val r = Solver(l).solve(side)
        if (!r.finished) return false
        val sim = Sim(l, false, true)
        sim.reset(side)
        for (a in r.actions) {
            // Action 1 toggles the hold, a release if held and otherwise a press; other actions
            // only let time pass, and steps stop once the pod is dead.
            if (a.toInt() == 1) if (sim.s.hold) sim.release() else sim.press()
            repeat(12) { if (sim.s.alive) sim.step() }
        }
        return sim.s.finished
    }

    @Test
    fun builderWritesAllCoursesThatReadBackAndPlay() {
        val out = File.createTempFile("campaign", ".txt")
        // main writes the whole campaign to the given path.
        main(arrayOf(out.path))
        val levels = Codec.read(out.readText())
        assertEquals(36, levels.size)
        assertEquals("1-1", levels[0].id)
        assertEquals("3-12", levels[35].id)
        // the text format survives a second round trip unchanged
        assertEquals(out.readText(), Codec.write(levels))
        for (l in levels) {
            assertTrue("${l.id} has stars", l.stars.isNotEmpty())
            for (side in Side.entries) assertTrue("${l.id} from $side", plays(l, side))
        }
    }

    @Test
    fun endlessKeepsAddingValidChunksAndCoachesTaughtLessons() {
        val e = Endless(7L)
        val hints = HashMap<Int, List<String>>()
        var relay: Level? = null
        // Each attached chunk must extend builtTo by exactly its length, and its speed must apply
        // just past its start.
        for (n in 0 until 13) {
            val chunk = e.makeNext()
            assertTrue("chunk $n", Generator(chunk.second).valid(chunk.first))
            hints[n] = chunk.first.coach.map { it.key }
            if (n == 11) relay = chunk.first
            val before = e.builtTo
            e.attach(chunk)
            assertEquals(before + chunk.first.length, e.builtTo, 0.001f)
            assertEquals(chunk.second, e.speedAt(before + 0.1f), 0f)
        }
        assertEquals(listOf("orbit"), hints[7])
        assertEquals(listOf("pulse"), hints[9])
        assertEquals(listOf("relay"), hints[11])
        assertTrue(hints[12]!!.isEmpty())
        // Before the first chunk's end, the speed is still START.
        assertEquals(Endless.START, e.speedAt(3f), 0f)
        // a search that starts late among blinking beams replays from that same time
        val s = Solver(relay!!)
        val goal = relay.length - 0.5f
        val late = s.replay(s.solve(Side.LEFT, 0.2f, goal, 60f, 1.9f).actions, Side.LEFT, 0.2f, 1.9f)
        assertTrue(late.last().y >= goal)
    }

    @Test
    fun simFlipsOnPressAndDiesInTheVoid() {
        val l = Level("t", 0, 0, 5f, 30f)
        // The left wall ends at 4 while the right runs the full 30, so a flip back to the left
        // meets a gap.
        l.left += Span(0f, 4f); l.right += Span(0f, 30f)
        l.sortAll()
        val sim = Sim(l, false, true)
        sim.reset(Side.LEFT)
        sim.press()
        repeat(60) { sim.step() }
        assertEquals(Side.RIGHT, sim.s.side)
        assertTrue(sim.s.attached)
        // a second press before release is ignored; after release it flips back toward the gap
        sim.press(); assertEquals(1, sim.s.presses)
        sim.release(); sim.press()
        repeat(240) { if (sim.s.alive) sim.step() }
        assertEquals(Cause.VOID, sim.s.cause)
        assertFalse(sim.s.finished)
    }
}
