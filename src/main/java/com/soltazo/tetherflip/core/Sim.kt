/*
 * Runs one body through a level in fixed time steps, driven by press and release calls from
 * outside. A press latches onto the nearest moon in range, stores a buffered flip while airborne,
 * or flips to the other wall at once; a release turns the orbit into a tangent throw. Each step
 * moves the body in one of three modes (orbiting, riding a wall, or free flight), then checks
 * whether it fell behind the scroll, tests hazards, collects pickups and checks for the finish.
 * All run state lives in the shared `s` plus the BitSets and event arrays here. `reset` must run
 * before stepping, and `revive` resumes after a death.
 */
package com.soltazo.tetherflip.core

import java.util.BitSet
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin

/**
 * Deterministic fixed-step simulation of a run.
 *
 * MECHANIC: holding the screen near a moon tethers the body into an orbit around it. Releasing
 * throws the body off along the orbit tangent at the tether speed. Away from moons, a press
 * flips the body to the opposite wall.
 *
 * FLIGHT: with no tether the body accelerates sideways toward its current side until it lands
 * on a wall, bounces off the opposite one, or flies out where a wall is missing.
 *
 * Pure Kotlin, no Android types. The loop advances fixed 1/120 s steps.
 */
class Sim(val level: Level, val events: Boolean = true, val collect: Boolean = true) {

    /**
     * Tuning constants. The scroll is kept at least `y - AHEAD`, and the body dies when it falls
     * more than BEHIND below it. BUFFER is the press-to-landing window, KICK is the sideways speed
     * on a flip, G is the sideways acceleration in flight, RELAX is the rate at which vy eases to
     * level speed in flight, and VX_MAX clamps vx.
     */
    companion object {
        const val AHEAD = 2.5f
        const val BEHIND = 4.9f
        const val BUFFER = 0.14f
        const val DT = 1f / 120f
        const val G = 46f
        const val KICK = 5f
        const val RELAX = 3f
        const val STAR_R = 0.8f
        const val VX_MAX = 15f
    }

    val s = State()
    /**
     * `revive` sets this to `t + 2`. `reset` sets it to -1, which is below any t since t starts at
     * 0, so no shield is active.
     */
    var shieldUntil = -1f                 // simulation-local shield deadline, not wall-clock

    // run-scoped collection (dust at `dustTaken`, stars via bitmask)
    val dustTaken = BitSet()
    /**
     * Index of the next free event slot. `emit` drops events once all 64 are used, and only
     * `reset` zeroes this counter here.
     */
    var evCount = 0
    /**
     * A bit is set on the first near miss with each hazard index, so `nears` counts each hazard
     * once. `reset` clears these sets and `revive` does not.
     */
    private val nearSpike = BitSet()      // debounce per-hazard, not collection state
    private val nearRock = BitSet()
    private val nearLaser = BitSet()

    /** Parallel event arrays, read by index up to `evCount`. */
    val evType = IntArray(64)
    val evX = FloatArray(64)
    val evY = FloatArray(64)
    val evV = FloatArray(64)

    /**
     * The -9 sentinels keep time checks from matching at the start. With t=0, `t - lastMoonT` is
     * 9, which exceeds the 0.3 recatch window, and `t - buffer` is 9, which exceeds BUFFER.
     */
    fun reset(startSide: Side = Side.LEFT, startY: Float = 1.5f) {
        s.t = 0f; s.scroll = startY
        s.y = startY
        s.side = startSide
        s.x = startSide.sign * 2.66f
        s.vx = 0f
        s.vy = level.speedFor(startY)
        s.attached = true
        s.hold = false; s.tether = -1; s.lastMoon = -1; s.lastMoonT = -9f
        s.airT = 0f; s.fromFlip = false; s.buffer = -9f
        s.presses = 0; s.cause = Cause.NONE; s.finished = false
        s.stars = 0; s.dustCount = 0; s.nears = 0
        s.starMask = 0; dustTaken.clear(); nearSpike.clear(); nearRock.clear(); nearLaser.clear(); evCount = 0
        shieldUntil = -1f
    }

    /**
     * Event codes used here: 1 flip, 2 land, 3 latch, 4 unlatch, 5 dust, 6 star, 7 bounce, 8
     * death, 9 finish, 10 near miss, 11 wall gap, 12 buffered press.
     */
    private fun emit(type: Int, x: Float, y: Float, v: Float = 0f) {
        if (!events || evCount >= evType.size) return
        evType[evCount] = type; evX[evCount] = x; evY[evCount] = y; evV[evCount] = v
        evCount++
    }

    // index of the nearest moon within catch range, skipping the one just released
    fun moonInRange(st: State = s): Int {
        // Only moons with y in [y-4, y+4) are scanned, starting from `lowerMoon`. The closest moon
        // inside its own `range` wins. The moon just released stays skipped for 0.3 s, so one
        // released at t=5.0 can be caught again from t=5.3.
        val ms = level.moons
        var best = -1; var bd = Float.MAX_VALUE
        var i = lowerMoon(st.y - 4f)
        while (i < ms.size && ms[i].y < st.y + 4f) {
            val m = ms[i]
            if (!(i == st.lastMoon && st.t - st.lastMoonT < 0.3f)) {
                val d = hypot(st.x - m.x, st.y - m.y)
                if (d <= m.range && d < bd) { bd = d; best = i }
            }
            i++
        }
        return best
    }

    /** Moons are y-sorted, so ignore all passed/far-ahead moons in O(log n + window). */
    private fun lowerMoon(y: Float): Int {
        // Binary search for the first moon with `y >= y`, or `size` if there is none. It needs
        // `level.moons` sorted by ascending y. For ys [1,3,5] and y=4 it returns 2.
        var lo = 0; var hi = level.moons.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (level.moons[mid].y < y) lo = mid + 1 else hi = mid
        }
        return lo
    }

    // ── input ───────────────────────────────────────────────────────────
    fun press() {
        val st = s
        // Presses while dead or already holding are ignored, so a held press counts once until
        // `release`.
        if (!st.alive || st.hold) return
        st.hold = true; st.presses++
        val m = moonInRange()
        // A moon in range always takes priority. Without one, a wall-riding body flips at once. A
        // body that slid off a wall gap (`fromFlip` false) also flips at once during its first
        // 0.09 s in the air; any other airborne press is stored for `land`.
        when {
            m >= 0 -> latch(m)
            // airborne: remember the press so a landing within the buffer window flips
            !st.attached && (st.fromFlip || !(st.airT < 0.09f) || st.tether >= 0) -> {
                st.buffer = st.t; emit(Ev.BUFFERED, st.x, st.y)
            }
            else -> flip()
        }
    }

    fun release() {
        val st = s
        if (!st.hold) return
        st.hold = false
        if (st.tether >= 0) unlatch()
    }

    /**
     * Position is left unchanged. Flight integration then accelerates the body toward the new side
     * starting from KICK. The event value is the new side's sign.
     */
    private fun flip() {
        val st = s
        st.side = st.side.other; st.attached = false; st.fromFlip = true
        st.airT = 0f; st.buffer = -9f
        st.vx = st.side.sign * KICK
        emit(Ev.FLIP, st.x, st.y, st.side.sign.toFloat())
    }

    // ── tether ──────────────────────────────────────────────────────────
    private fun latch(i: Int) {
        val st = s
        val m = level.moons[i]
        val dx = st.x - m.x; val dy = st.y - m.y
        val d = hypot(dx, dy)
        // winding from motion; if moving straight at the moon, pick it from the side of approach
        var cross = st.vy * dx - st.vx * dy
        if (abs(cross) < 0.01f) cross = if (dx < 0f) -1f else 1f
        // `sign(cross)` is the sign of r×v, so +1 means counterclockwise, which matches `step`
        // increasing `tAngle`.
        st.tether = i; st.attached = false; st.buffer = -9f
        st.tAngle = atan2(dy, dx); st.tR = d
        // Keeps the orbit off the walls. Example: a moon at x=1 with r=0.5, range 3 and d=2.2
        // gives maxRadius 1.61, and tTarget is clamped into [1.29, 1.61], giving 1.61.
        val maxRadius = 2.66f - abs(m.x) - 0.05f
        st.tTarget = d.coerceIn(m.r + POD_R + 0.45f, minOf(m.range, maxRadius))
        st.tDir = sign(cross)
        // The orbit keeps the incoming speed, but never drops below 1.08× the level speed at this
        // y.
        st.tSpeed = max(hypot(st.vx, st.vy), level.speedFor(st.y) * 1.08f)
        emit(Ev.TETHER, m.x, m.y, i.toFloat())
    }

    /**
     * (-sin, cos)·tDir is the derivative of the orbit position in the direction `step` turns. The
     * side changes only when |vx| exceeds 0.6; otherwise the current side is kept. Setting
     * lastMoon starts the 0.3 s recatch block in `moonInRange`.
     */
    private fun unlatch() {
        val st = s
        val m = level.moons[st.tether]
        // swing exit: leave along the orbit tangent at the tether speed
        val tx = -sin(st.tAngle) * st.tDir; val ty = cos(st.tAngle) * st.tDir
        st.vx = st.tSpeed * tx; st.vy = st.tSpeed * ty
        if (st.vx > 0.6f) st.side = Side.RIGHT else if (st.vx < -0.6f) st.side = Side.LEFT
        st.lastMoon = st.tether; st.lastMoonT = st.t; st.tether = -1; st.attached = false
        st.fromFlip = true; st.airT = 0f
        emit(Ev.RELEASE, st.x, st.y, m.x)
    }

    // ── integration ─────────────────────────────────────────────────────
    fun step(dt: Float = DT) {
        val st = s
        if (!st.alive) return
        val base = level.speedFor(st.y)
        st.t += dt
        // The scroll advances at 0.8× base while tethered and at full base otherwise. It is never
        // lower than `y - AHEAD`. At base 4 it advances about 0.033 per step.
        st.scroll = max(
            st.scroll + (if (st.tether >= 0) 0.8f * base else base) * dt,
            st.y - AHEAD
        )

        if (st.tether >= 0) {
            val m = level.moons[st.tether]
            // The radius closes 1/12 of the gap per 1/120 s step. Angular speed is `tSpeed / tR`,
            // so linear speed stays at tSpeed while the radius changes. Velocity is derived from
            // the position change, so State stays consistent with the motion.
            st.tR += (st.tTarget - st.tR) * min(1f, 10f * dt)
            st.tAngle += st.tDir * st.tSpeed / st.tR * dt
            val nx = m.x + cos(st.tAngle) * st.tR
            val ny = m.y + sin(st.tAngle) * st.tR
            st.vx = (nx - st.x) / dt; st.vy = (ny - st.y) / dt
            st.x = nx; st.y = ny
        } else if (st.attached) {
            st.vx = 0f
            // vy eases toward base at 6·dt per step while x stays pinned to the wall face. At a
            // gap the body drops off with 1.2 outward speed and `fromFlip` false, which gives
            // `press` its 0.09 s immediate-flip window.
            st.vy += (base - st.vy) * min(1f, 6f * dt)
            st.y += st.vy * dt
            st.x = st.side.sign * 2.66f
            if (!level.hasWall(st.side, st.y)) { // wallless gap
                st.attached = false; st.fromFlip = false; st.airT = 0f
                st.vx = st.side.sign * 1.2f
                emit(Ev.SLIDE_OFF, st.x, st.y)
            }
        } else {
            st.airT += dt
            // Starting from KICK 5, vx gains about 0.383 per step and hits the 15 clamp after 27
            // steps.
            st.vx = (st.vx + st.side.sign * G * dt).coerceIn(-VX_MAX, VX_MAX)
            st.vy += (base - st.vy) * min(1f, RELAX * dt)
            st.x += st.vx * dt
            st.y += st.vy * dt
            when {
                // Reaching the current side's face with a wall there lands the body if it is at
                // most 0.25 past the face; deeper than that it dies. Without a wall, the body
                // keeps flying until |x| passes 3.9.
                st.x * st.side.sign >= 2.66f -> {
                    if (level.hasWall(st.side, st.y)) {
                        // land only when near the wall face; overshooting it is fatal
                        if (st.x * st.side.sign <= 2.66f + 0.25f) land()
                        else { die(Cause.EDGE); return }
                    } else if (st.x * st.side.sign > 3.9f) { // flew out where the wall is missing
                        die(Cause.VOID); return
                    }
                }
                -st.x * st.side.sign >= 2.66f -> {
                    // Hitting the opposite wall bounces the body back toward its current side at
                    // 30% speed. For example, with side RIGHT, vx -8 becomes +2.4.
                    if (!level.hasWall(st.side.other, st.y)) {
                        if (-st.x * st.side.sign > 3.9f) { die(Cause.VOID); return }
                    } else {
                        st.x = -st.side.sign * 2.66f
                        st.vx = st.side.sign * abs(st.vx) * 0.3f
                        emit(Ev.BONK, st.x, st.y, 0.5f)
                    }
                }
            }
        }

        // Every `die` call is followed by a return, so pickups and the finish check are skipped on
        // the step of a death.
        if (st.y < st.scroll - BEHIND) { die(Cause.BEHIND); return }
        hazards(); if (!st.alive) return
        pickups()
        if (st.y >= level.length) { st.finished = true; emit(Ev.FINISH, st.x, st.y) }
    }

    /**
     * `impact` is captured before vx is zeroed. A press stored less than BUFFER before landing
     * flips the body straight away: a press at 2.00 and a landing at 2.10 differ by 0.10, which is
     * under 0.14, so it flips. The -9 sentinel never triggers this.
     */
    private fun land() {
        val st = s
        val impact = abs(st.vx)
        st.x = st.side.sign * 2.66f; st.vx = 0f; st.attached = true; st.fromFlip = false
        emit(Ev.LAND, st.x, st.y, impact)
        if (st.tether < 0 && st.t - st.buffer < BUFFER) { st.buffer = -9f; flip() }
    }

    private fun die(c: Cause) { s.cause = c; emit(Ev.DEATH, s.x, s.y, c.ordinal.toFloat()) }

    private fun hazards() {
        val st = s
        // A shield suppresses only deaths. Moon pushback and near-miss counting still apply.
        val shielded = st.t < shieldUntil
        // moon collision — the body must not pass inside the disc
        if (st.tether < 0) {
            var i = lowerMoon(st.y - 3f)
            val ms = level.moons
            while (i < ms.size && ms[i].y < st.y + 3f) {
                val m = ms[i]; val dx = st.x - m.x; val dy = st.y - m.y
                val d = hypot(dx, dy); val min = m.r + POD_R
                // The body is pushed out to distance r+0.34 from the moon's centre. The inward
                // normal speed is reflected at 0.6: vn=-5 becomes +3. The `d > 0.0001` guard
                // avoids dividing by zero.
                if (d < min && d > 0.0001f) {
                    val nx = dx / d; val ny = dy / d
                    st.x = m.x + nx * min; st.y = m.y + ny * min
                    val vn = st.vx * nx + st.vy * ny
                    if (vn < 0f) { st.vx -= vn * 1.6f * nx; st.vy -= vn * 1.6f * ny }
                    st.attached = false; st.fromFlip = true
                    if (st.vx > 0.6f) st.side = Side.RIGHT else if (st.vx < -0.6f) st.side = Side.LEFT
                    emit(Ev.BONK, st.x, st.y, 1f)
                }
                i++
            }
        }
        // wall spikes
        for ((i, sp) in level.spikes.withIndex()) {
            if (sp.y0 > st.y + 2f) break                          // list is y-sorted
            if (sp.y1 < st.y - 2f) continue
            val h = sp.heightAt(st.t); if (h <= 0.06f) continue
            // The body's outer edge (x·sign + 0.34) is compared with the spike tip at 3 - h. For
            // h=0.5 the tip is at 2.5, so a body on that wall gets depth 0.5 and dies. A depth
            // above -0.75 counts only as a near miss.
            val depth = st.x * sp.side.sign + POD_R - (HALF_W - h)
            val inY = st.y > sp.y0 - 0.20400001f && st.y < sp.y1 + 0.20400001f
            if (inY && depth > 0.06f) {
                if (!shielded) { die(Cause.SPIKES); return }
            } else if (inY && depth > -0.75f && !nearSpike.get(i)) {
                nearSpike.set(i); near(st.x, st.y)
            }
        }
        // drifting rocks
        for ((i, r) in level.rocks.withIndex()) {
            if (r.y > st.y + 4f) break                            // list is y-sorted
            // `verticalReach` widens the y prefilter for moving rocks. A hit needs distance <
            // r+0.2788, and a near miss needs distance < r+0.94.
            if (r.y - r.verticalReach > st.y + 2f || r.y + r.verticalReach < st.y - 2f) continue
            val d = hypot(st.x - r.xAt(st.t), st.y - r.yAt(st.t))
            if (d < r.r + 0.2788f) {                              // hard hit
                if (!shielded) { die(Cause.ROCK); return }
            } else if (d < r.r + POD_R + 0.6f && !nearRock.get(i)) {
                nearRock.set(i); near(st.x, st.y)
            }
        }
        // periodic wall lasers — lethal only while active
        for ((i, l) in level.lasers.withIndex()) {
            if (l.y > st.y + 2f) break                            // list is y-sorted
            if (l.y < st.y - 2f) continue
            val dy = abs(st.y - l.y)
            // The beam covers `x·sign - 0.272 > 3 - reach` within 0.372 in y. While the laser is
            // inactive, that same band counts as a near miss.
            val d = st.x * l.side.sign - 0.272f
            val inX = d > HALF_W - l.reach                        // beam limited to its reach
            if (inX && dy < 0.372f) {
                if (l.active(st.t)) { if (!shielded) { die(Cause.LASER); return } }
                else if (!nearLaser.get(i)) { nearLaser.set(i); near(st.x, st.y) }
            }
        }
    }

    private fun near(x: Float, y: Float) { s.nears++; emit(Ev.NEAR, x, y) }

    private fun pickups() {
        val st = s
        if (collect) {
            // Dust is looked up by binary search in a ±1 y window and taken within radius 0.62.
            // `dustTaken` prevents collecting the same item twice.
            val d = level.dust; var i = lowerPickup(d, st.y - 1f)
            while (i < d.size && d[i].y < st.y + 1f) {
                if (!dustTaken.get(i) && hypot(st.x - d[i].x, st.y - d[i].y) < 0.62f) {
                    dustTaken.set(i); st.dustCount++; emit(Ev.DUST, d[i].x, d[i].y, st.dustCount.toFloat())
                }
                i++
            }
        }
        val ss = level.stars
        // Stars are tracked in an Int bitmask, with bit j meaning star j is taken. Only the first
        // 30 stars are ever checked.
        for (j in 0 until minOf(ss.size, 30)) {
            val bit = 1 shl j
            if (st.starMask and bit == 0 && abs(ss[j].y - st.y) < 1f &&
                hypot(st.x - ss[j].x, st.y - ss[j].y) < STAR_R) {
                st.starMask = st.starMask or bit; st.stars++
                emit(Ev.STAR, ss[j].x, ss[j].y, st.stars.toFloat())
            }
        }
    }

    /**
     * Same lower-bound search as `lowerMoon`; it needs the list sorted by ascending y.
     */
    private fun lowerPickup(l: List<Pickup>, y: Float): Int {
        var lo = 0; var hi = l.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (l[mid].y < y) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /** Resume attached to a wall at the nearest spot below the death point where the wall runs
     *  unbroken for 3 units with no spikes on it, trying the current side first. If none is
     *  found, resume at the death point. Shield: 2s invulnerability. */
    fun revive() {
        val st = s

        // Samples the wall at yy, yy+0.25 … yy+2.75 (12 points). It also rejects any spike on that
        // side whose span overlaps [yy-0.5, yy+3).
        fun ok(sd: Side, yy: Float): Boolean {
            var k = 0f
            while (k < 3f) {
                if (!level.hasWall(sd, yy + k)) return false
                k += 0.25f
            }
            return level.spikes.none { it.side == sd && it.y1 > yy - 0.5f && it.y0 < yy + 3f }
        }

        var y = st.y - 1f
        var side = st.side
        var found = false
        // Candidates start 1 below the death y and step down by 0.5 up to 80 times, reaching 40.5
        // below it.
        for (step in 0 until 80) {
            val yy = y - step * 0.5f
            if (ok(side, yy)) { y = yy; found = true; break }
            if (ok(side.other, yy)) { side = side.other; y = yy; found = true; break }
        }
        if (!found) y = st.y
        st.cause = Cause.NONE; st.finished = false
        st.tether = -1; st.hold = false; st.side = side
        st.attached = true; st.x = side.sign * 2.66f; st.y = y
        st.vx = 0f; st.vy = level.speedFor(y)
        st.scroll = y; st.buffer = -9f
        // t is not reset, so the shield runs for 2 s of simulated time. Collected dust and stars
        // are kept.
        shieldUntil = st.t + 2f
    }
}
