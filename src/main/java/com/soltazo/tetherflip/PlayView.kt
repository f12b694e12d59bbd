/*
 * Runs one play session inside an Android View: each onDraw measures the frame time, advances a
 * phase machine and a fixed-step Sim, then paints the world, pod, effects, intro, HUD and coach
 * card through a world-to-screen mapping. The host starts a run with startRoute, startEndless or
 * startSandbox, and each of these goes through begin, which resets every per-run field. Touches or
 * an autopilot byte script call press and release on the Sim. After each sim tick, drainEvents
 * turns the Sim's event buffer into sound, particles, haptics and stat counts, and it switches to
 * DYING or DOCKING; those phases end in finish, which reports a RunResult. In endless mode, one
 * background thread builds the next chunk while step attaches finished chunks on the UI thread.
 */
package com.soltazo.tetherflip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.soltazo.tetherflip.core.Cause
import com.soltazo.tetherflip.core.Endless
import com.soltazo.tetherflip.core.Ev
import com.soltazo.tetherflip.core.HALF_W
import com.soltazo.tetherflip.core.Level
import com.soltazo.tetherflip.core.Side
import com.soltazo.tetherflip.core.Sim
import com.soltazo.tetherflip.core.Solver
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.Executors
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The play field: a fixed-timestep simulation (120 steps/sec) rendered through a
 * camera that follows the pod, with hitstop, shake, flash and dock zoom from [Fx].
 *
 * Phases: INTRO (pod drop + iris + title) → PLAY (sim runs) → DYING or DOCKING →
 * the host gets the RunResult (sandbox restarts instead). With autopilot a
 * pre-solved action script drives the taps while everything else is live.
 */
class PlayView(context: Context, private val host: Host) : View(context) {

    /**
     * Callbacks into the owner. stats() is read at run start for skin, shake and best haul, and
     * its flips and tethers counters are incremented in place during play.
     */
    interface Host {
        fun stats(): Save
        fun onRunEnd(result: RunResult)    // after docking or death (not in sandbox)
        fun onSandboxDone() {}
    }

    /**
     * ROUTE and SANDBOX play the Level passed in, and ENDLESS plays the Level grown by an Endless
     * generator. SANDBOX hides the HUD and coach card and restarts itself instead of calling
     * onRunEnd.
     */
    enum class Mode { ROUTE, ENDLESS, SANDBOX }

    // ---- Sector palette + pod skin
    private var sector = Sectors.of(0)
    private var skin = Skins.all[0]

    // ---- World + sim
    private var level: Level = Level("none", 0, 0, 6f, 10f)
    /**
     * These initial values let render work before the first begin call, which replaces both.
     */
    private var sim = Sim(level)
    var mode = Mode.ROUTE
        private set
    /**
     * Non-null only after startEndless; step uses it to request and attach chunks.
     */
    private var endless: Endless? = null
    /**
     * Set only by startRoute, from the Solver when autopilot is on. While it is non-null, touches
     * are ignored and step replays it.
     */
    private var bot: ByteArray? = null
    private var botStep = 0                    // sim ticks into the action script
    /**
     * While true, onDraw skips update and stops requesting frames, so the invalidate in the setter
     * is what restarts the loop on resume.
     */
    var paused = false
        set(v) { field = v; last = 0; invalidate() }   // resume starts dt-clean
    /**
     * Read only when startRoute builds the script, so changing it mid-run does not affect the
     * current run.
     */
    var autopilot = false

    // ---- Phase + timing
    private enum class Phase { IDLE, INTRO, PLAY, DYING, DOCKING, DONE }
    /**
     * In IDLE and DONE, update does not run and no further frames are requested. INTRO ends on
     * introLen, DYING and DOCKING are entered from drainEvents, and both end in finish.
     */
    private var phase = Phase.IDLE
    /**
     * Seconds since the current phase began; it is reset on every phase change.
     */
    private var phaseT = 0f
    private var t = 0f                         // wall clock for animation
    private var runTime = 0f
    /**
     * Intro length in seconds: 1.7 for a full start, 0.5 when quick, 0.6 after revive and 0.35 in
     * sandbox.
     */
    private var introLen = 1.7f
    /**
     * Uptime in ms of the previous frame. A value of 0 makes the next frame use dt 0.
     */
    private var last = 0L
    /**
     * Holds scaled time not yet consumed by whole sim ticks, carried across frames.
     */
    private var acc = 0f                       // physics accumulator

    // ---- View mapping: world y → screen px
    private var sc = 1f                        // px per metre
    private var ox = 0f                        // screen x of world x=0
    private var oy = 0f                        // screen y of world y=cam
    /**
     * Eased toward sim.s.scroll in step, so the view trails the sim slightly.
     */
    private var cam = 0f                       // world y at screen oy

    // ---- Effects (the particle system)
    private val fx = Fx()
    /**
     * One pop value per HUD star pip. It is set to 1 when that star is taken and decays at 2 per
     * second.
     */
    private var starPop = FloatArray(3)
    private var rot = 0f                       // pod tilt to tangent
    /**
     * Spring state for the pod's squash-stretch: events kick squash, and update pulls it back to
     * 0.
     */
    private var squash = 0f; private var squashV = 0f
    /**
     * One glow value per moon, sized to level.moons. growPulse extends it when endless chunks add
     * moons.
     */
    private var moonPulse = FloatArray(0)
    private var ropeWobble = 0f

    // ---- Chain combo + flip dust corridor
    private var chain = 0; private var chainT = 0f; private var bestChain = 0
    /**
     * dustChain raises the pickup pitch while dust events come less than 0.4 s apart.
     */
    private var dustChain = 0; private var dustT = 0f

    // ---- Level flow / run bookkeeping
    private var revived = false
    /**
     * Set to 0 by begin only when the level has a tether lesson, and cleared once the pod tethers
     * to that moon.
     */
    private var slowMoMoon = -1                // slow-mo target moon index
    /**
     * Index into level.coach of the last entry reached; -1 means none yet.
     */
    private var coachIdx = -1
    private var coachT = 0f
    private var coachKey: String? = null
    /**
     * Chunk being built on the worker. Its result is passed to Endless.attach in step.
     */
    private var pending: Future<Pair<Level, Float>>? = null
    /**
     * A single low-priority daemon thread, so at most one chunk builds at a time and the thread
     * does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "chunks").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    // ---- Rendering kit
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val rect = RectF()
    private val sky = Sky(5)
    /**
     * Ring of the last 30 pod positions, newest at index 0, filled in update.
     */
    private val trailX = FloatArray(30); private val trailY = FloatArray(30)
    private var trailN = 0
    private val display = Type.display(context)
    /**
     * When true, the intro skips the drop, impact pop, title and GO!, and the iris runs for 80% of
     * introLen.
     */
    private var quickIntro = false
    private var deathT = 0f
    /**
     * Inset sizes in px set by the owner. The HUD and coach card are shifted by them.
     */
    var topInset = 0f
    var bottomInset = 0f

    init {
        isHapticFeedbackEnabled = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        contentDescription = "Play field. Tap to flip gravity. Hold inside a moon's ring to tether."
    }

    // ===================================================================
    // Run lifecycle — the host calls these
    // ===================================================================

    val canPause get() = phase == Phase.PLAY || phase == Phase.INTRO

    /**
     * With autopilot, the Solver computes the whole action script synchronously on the caller's
     * thread. It starts from Side.LEFT, matching the reset in begin.
     */
    fun startRoute(l: Level, quick: Boolean) {
        mode = Mode.ROUTE; endless = null
        begin(l, Sectors.of(l.sector), quick)
        bot = if (autopilot) Solver(l).solve(Side.LEFT).actions else null
        botStep = 0
    }

    /**
     * Three chunks are generated and attached before begin so the level starts with track ahead.
     * bestHaul feeds the BEST line and the HUD.
     */
    fun startEndless(seed: Long) {
        mode = Mode.ENDLESS
        endless = Endless(seed)
        val e = endless!!
        repeat(3) { e.attach(e.makeNext()) }
        bestHaul = host.stats().bestHaul
        begin(e.level, Sectors.endless, false)
    }

    fun startSandbox(l: Level, s: Sector) {
        mode = Mode.SANDBOX; endless = null
        begin(l, s, true)
        // Set after begin, because begin assigns 0.5 to every quick start.
        introLen = 0.35f                      // sandbox: instant retry
    }

    private var bestHaul = 0

    /**
     * Resets every per-run field so no state carries over between runs; all three start functions
     * and the sandbox retry go through here.
     */
    private fun begin(l: Level, sector: Sector, quick: Boolean) {
        // A chunk still building for a previous endless level is dropped, so it is never attached
        // to this one.
        pending?.cancel(true); pending = null
        level = l; this.sector = sector; sim = Sim(l); sim.reset(Side.LEFT)
        // skin: saved choice, clamped to the catalogue
        skin = Skins.all[host.stats().skin.coerceIn(0, Skins.all.lastIndex)]
        fx.clear(); fx.shakeOn = host.stats().shake
        // Reduced motion lowers particle density to 60%.
        fx.reduced = reduceMotion(context); fx.density = if (fx.reduced) 0.6f else 1f
        moonPulse = FloatArray(l.moons.size)
        trailN = 0; chain = 0; chainT = 0f; bestChain = 0; dustChain = 0
        starPop = FloatArray(3); revived = false; runTime = 0f
        coachIdx = -1; coachT = 0f; coachKey = null; deathT = 0f
        // Slow-mo only ever targets moon index 0, and only on levels with a tether lesson.
        slowMoMoon = if (l.coach.any { it.key == "tether" }) 0 else -1
        // cam snaps to the start scroll so the first frame does not pan in.
        cam = sim.s.scroll; acc = 0f; rot = 0f; squash = 0f; squashV = 0f; ropeWobble = 0f
        quickIntro = quick
        introLen = if (quick) 0.5f else 1.7f
        phase = Phase.INTRO; phaseT = 0f
        if (!quick) Sfx.play(Sfx.GO, 0.8f, 1f, 0f)
        // Makes the first frame use dt 0, so time spent setting up is not simulated.
        last = 0L
        invalidate()
    }

    /** Revive: the sim respawns the pod, then a short intro replays. */
    fun revive() {
        // cam snaps to the respawn point, and the trail is cleared so no line is drawn from the
        // death point.
        sim.revive(); revived = true
        cam = sim.s.scroll; trailN = 0
        phase = Phase.INTRO; phaseT = 0f; introLen = 0.6f; quickIntro = true
        fx.ring(sim.s.x, sim.s.y, 1.6f, Pal.mint, 0.6f)
        last = 0L; invalidate()
    }

    /**
     * DONE halts update and frame requests, and the in-flight chunk is cancelled.
     */
    fun stop() { phase = Phase.DONE; pending?.cancel(true) }

    /**
     * Interrupts and stops the chunk thread; nothing restarts it, so this must be the last call
     * made on the view.
     */
    fun release() { worker.shutdownNow() }

    // ===================================================================
    // Input
    // ===================================================================

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Input is swallowed while paused or while a script drives the run, so player taps cannot
        // disturb it. Returning true keeps the gesture's later events coming.
        if (paused || bot != null) return true
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                if (phase == Phase.PLAY) {
                    // A second finger while holding releases first, so every down is a fresh
                    // press.
                    if (sim.s.hold) sim.release()
                    // Events raised by the press are handled now rather than after the next tick.
                    sim.press(); drainEvents()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (phase == Phase.PLAY) { sim.release(); drainEvents() }
            }
        }
        return true
    }

    /**
     * Example: w 1080 gives sc ≈ 142.1 px per metre. With h 2000, h − sc×5.25 ≈ 1254 beats h×0.5 =
     * 1000, so oy = 1254 and the view line sits low on tall screens.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        sc = w / 7.6f                          // ~3.8 m half-width
        ox = w / 2f
        oy = max(h * 0.50f, h - sc * 5.25f)    // keep the floor on-screen low
    }

    // ===================================================================
    // Frame loop
    // ===================================================================

    override fun onDraw(c: Canvas) {
        val now = SystemClock.uptimeMillis()
        // The first frame after last is reset gets dt 0.
        var dt = if (last == 0L) 0f else (now - last) / 1000f
        last = now
        // For example, a 200 ms stall advances only 50 ms.
        dt = dt.coerceIn(0f, 0.05f)            // lag clamp
        // While Motion.frozen is set, time stands still and the frame is not re-posted.
        if (Motion.frozen) dt = 0f

        if (!paused && phase != Phase.IDLE && phase != Phase.DONE) update(dt)
        render(c)
        // Frames are re-requested only while running, so pausing or entering IDLE or DONE ends the
        // loop until something invalidates the view.
        if (!paused && phase != Phase.IDLE && phase != Phase.DONE && isAttachedToWindow() && !Motion.frozen)
            postInvalidateOnAnimation()
    }

    /**
     * Advances clocks, decays, the spring and phase logic, then the trail and tilt. Only PLAY runs
     * the Sim.
     */
    private fun update(dt: Float) {
        t += dt; phaseT += dt
        fx.update(dt)
        // ambient decays
        for (i in moonPulse.indices) moonPulse[i] = max(0f, moonPulse[i] - dt * 2.5f)
        for (i in starPop.indices) starPop[i] = max(0f, starPop[i] - dt * 2f)
        ropeWobble = max(0f, ropeWobble - dt * 2.2f)
        // squash-stretch spring
        squashV += (-squash * 180f - squashV * 14f) * dt
        squash += squashV * dt
        // A combo resets when its timer runs out with no new event.
        if (chainT > 0f) { chainT -= dt; if (chainT <= 0f) chain = 0 }
        if (dustT > 0f) { dustT -= dt; if (dustT <= 0f) dustChain = 0 }

        when (phase) {
            Phase.INTRO -> {
                // the pod drops in → impact pop at 0.55s
                if (!quickIntro && phaseT > 0.55f && phaseT - dt <= 0.55f) {
                    Sfx.play(Sfx.LAND, 0.8f)
                    squash = 0.5f
                    fx.emit(Fx.PEBBLE, sim.s.x, sim.s.y, 8, 3f, sector.rockLight, 0.07f, 0.5f, 6f, -sim.s.side.sign.toFloat(), 0f, 1.6f)
                    Feel.light(this)
                }
                // Time beyond introLen is dropped because phaseT restarts at 0.
                if (phaseT >= introLen) { phase = Phase.PLAY; phaseT = 0f }
                cam = sim.s.scroll
            }
            Phase.PLAY -> step(dt)
            Phase.DYING -> {
                // results after the death beat
                if (phaseT > 1.05f) finish(false)
            }
            Phase.DOCKING -> {
                // The docking pod accelerates: the speed multiplier is 1.5 at the start and 5.1 at
                // 1.2 s (3×1.2 + 1.5).
                dockY += level.speedFor(dockY) * dt * (3f * phaseT + 1.5f)
                // The camera drifts at 60% of the level speed during docking.
                cam += (level.speedFor(cam) * dt * 0.6f)
                if (phaseT > 1.2f) finish(true)
            }
            else -> {}
        }
        // trail (after physics)
        val (px, py) = podPos()
        if (phase == Phase.PLAY || phase == Phase.DOCKING) {
            // A point is added only after the pod moves more than 0.06 m, so a stationary pod does
            // not fill the trail.
            if (trailN == 0 || hypot(px - trailX[0], py - trailY[0]) > 0.06f) {
                // Shifts points back by one. When the trail is full, the loop starts at index 29
                // and the oldest point is dropped.
                for (i in min(trailN, trailX.size - 1) downTo 1) { trailX[i] = trailX[i - 1]; trailY[i] = trailY[i - 1] }
                trailX[0] = px; trailY[0] = py; trailN = min(trailN + 1, trailX.size)
            }
        } else if (phase == Phase.DYING && trailN > 0 && (t * 60).toInt() % 2 == 0) {
            // The dying trail loses one point on frames where floor(t×60) is even.
            trailN--
        }
        // pod tilt toward travel tangent (shortest arc); upright when docking or attached
        val s = sim.s
        val target = when {
            phase == Phase.DOCKING || s.attached -> 0f
            // atan2(vx, vy) is 0° when moving straight up and positive when moving right. A
            // tethered pod uses its true velocity, so it can face any direction.
            s.tether >= 0 -> Math.toDegrees(atan2(s.vx.toDouble(), s.vy.toDouble())).toFloat()
            else -> Math.toDegrees(atan2(s.vx.toDouble(), max(1f, s.vy).toDouble())).toFloat()
        }
        var d = target - rot
        // Wraps the difference into ±180° so the turn takes the short way: target 170 with rot
        // −170 gives d = 340, then −20.
        while (d > 180f) d -= 360f; while (d < -180f) d += 360f
        // Exponential approach at 16 per second, capped at the full difference in one frame.
        rot += d * min(1f, 16f * dt)
    }

    /**
     * World y of the pod during DOCKING; podPos uses it in place of the sim's y.
     */
    private var dockY = 0f

    private fun step(dtRaw: Float) {
        // hitstop freezes the sim; effects advance via fx.update in update()
        if (fx.hitStop > 0f) { fx.hitStop -= dtRaw; return }

        // slow-mo: near the first moon of a tether lesson, and while the flip
        // lesson waits for its first tap in front of a wall end
        var scale = 1f
        // The index must exist in the current moons list, and the pod must not already be
        // tethered.
        if (slowMoMoon >= 0 && slowMoMoon < level.moons.size && sim.s.tether < 0) {
            // engage only once the pod is in range of THIS moon
            if (sim.moonInRange() == slowMoMoon) scale = 0.4f
        }
        // The flip lesson slows time until the first press, while the pod sits on a wall with no
        // wall 2.4 m ahead on its side.
        if (coachKey == "flip" && sim.s.presses == 0 && sim.s.attached &&
            !level.hasWall(sim.s.side, sim.s.y + 2.4f)) {
            scale = 0.35f
        }

        // Slow-mo scales the time fed to the sim, not the tick size, so each tick stays 1/120 s.
        acc += dtRaw * scale
        var n = 0
        // fixed 120 Hz sim step, at most 12 steps per frame
        while (acc >= Sim.DT && n < 12) {
            // autopilot taps from the solved script (one action per 12 ticks; a 1 toggles press/release)
            val b = bot
            // Example: botStep 24 reads script byte 2. A byte of 1 toggles press or release, and
            // any other value leaves input unchanged.
            if (b != null && botStep % 12 == 0) {
                val k = botStep / 12
                if (k < b.size && b[k] == 1.toByte()) {
                    if (sim.s.hold) sim.release() else sim.press()
                }
            }
            // botStep counts every tick while a script exists, including ticks past its end.
            if (b != null) botStep++
            sim.step()
            acc -= Sim.DT; n++
            drainEvents()
            // Stepping stops on death so no tick runs after the fatal one; any leftover acc is
            // kept.
            if (!sim.s.alive) break
        }
        // runTime counts scaled time, so stretches in slow-mo count less than wall time.
        runTime += dtRaw * scale

        // slow-mo trigger consumed once the tether actually happens
        if (sim.s.tether >= 0 && slowMoMoon >= 0 && sim.s.tether == slowMoMoon) slowMoMoon = -1

        // Eases at 20 per second; at 60 fps it closes a third of the gap each frame.
        cam += (sim.s.scroll - cam) * min(1f, 20f * dtRaw)
        // endless chunking (worker-built, attached here)
        endless?.let { e ->
            pending?.let { f -> if (f.isDone) { try { val r = f.get(); e.attach(r); growPulse() } catch (_: Exception) {} ; pending = null } }
            // Requests the next chunk once less than 70 m of built track remains ahead of the pod.
            if (pending == null && e.builtTo - sim.s.y < 70f) {
                pending = worker.submit(Callable { e.makeNext() })
            }
        }
        coach()
    }

    /**
     * copyOf keeps existing pulse values and pads new moons with 0.
     */
    private fun growPulse() { if (moonPulse.size != level.moons.size) moonPulse = moonPulse.copyOf(level.moons.size) }

    /**
     * Moves at most one entry per call, when the pod's y reaches the next entry's y, so coach
     * entries must be in ascending y to play in order.
     */
    private fun coach() {
        val cs = level.coach
        if (coachIdx + 1 < cs.size && sim.s.y >= cs[coachIdx + 1].y) {
            coachIdx++; coachKey = cs[coachIdx].key; coachT = 0f
        }
        // the flip lesson waits for its first tap
        if (coachKey == "flip" && sim.s.presses == 0) {
            // While the flip lesson waits for its first press, coachT climbs to 1 (fully faded in)
            // and stays there, so the card cannot expire.
            coachT = min(coachT + 1 / 60f, 1f); return
        }
        // After the first press, coachT jumps to 3.7 so only the final 0.5 s fade-out remains.
        if (coachKey == "flip" && coachT < 3.7f) coachT = 3.7f
        if (coachKey != null) {
            // Advances by 1/60 per step call, that is per frame, independent of dt.
            coachT += 1 / 60f
            if (coachT > 4.2f) coachKey = null
        }
    }

    /** Sim events → sound, particles, haptics and counters; death and docking switch phase. */
    private fun drainEvents() {
        val s = sim.s
        // Reads the parallel event arrays up to evCount. evV carries per-type data: impact speed,
        // moon index, star number or cause ordinal.
        for (i in 0 until sim.evCount) {
            val x = sim.evX[i]; val y = sim.evY[i]; val v = sim.evV[i]
            when (sim.evType[i]) {
                Ev.FLIP -> { // flip
                    // Pitch cycles through three values by press count.
                    Sfx.play(Sfx.FLIP, 1f, 1f + (sim.s.presses % 3) * 0.03f)
                    fx.emit(Fx.PEBBLE, x, y, 5, 2.2f, sector.rockLight, 0.06f, 0.35f, 0f, -v, 0f, 1.4f)
                    fx.emit(Fx.SMOKE, x, y, 3, 1f, Pal.cream, 0.18f, 0.4f)
                    squash = -0.45f
                    Feel.tick(this)
                    host.stats().let { it.flips = it.flips + 1 }
                }
                Ev.LAND -> { // landing
                    // Landings faster than 9 use the heavy sound, more debris and a shake.
                    val hard = v > 9f
                    Sfx.play(if (hard) Sfx.LAND_HARD else Sfx.LAND, min(0.45f, v / 30f) + 0.55f)
                    fx.emit(Fx.PEBBLE, x, y, if (hard) 9 else 5, 2.5f + v * 0.12f, sector.rockLight, 0.065f, 0.45f, 4f, -s.side.sign.toFloat(), 0f, 2.2f)
                    fx.emit(Fx.DOT, x, y, 4, 2f, sector.accent, 0.05f, 0.3f, 0f, -s.side.sign.toFloat(), 0f, 2.6f)
                    squash = 0.35f + min(0.3f, v / 40f)   // squash along impact
                    if (hard) fx.kick(0.07f)
                }
                Ev.TETHER -> { // tether
                    val m = v.toInt()
                    // Only the pulse update is guarded by the index check.
                    if (m in moonPulse.indices) moonPulse[m] = 1f
                    ropeWobble = 1f
                    Sfx.play(Sfx.TETHER, 1f); Feel.light(this)
                    fx.ring(x, y, level.moons[m].r * 2.3f, sector.accent, 0.4f)
                    fx.emit(Fx.SPARK, s.x, s.y, 6, 2.5f, sector.accent, 0.1f, 0.35f)
                    host.stats().let { it.tethers = it.tethers + 1 }
                }
                Ev.RELEASE -> { // sling
                    Sfx.play(Sfx.SLING, 1f, 1.05f)
                    fx.emit(Fx.STREAK, x, y, 7, 7f, Pal.cream, 0.07f, 0.35f, 0f, s.vx, s.vy, 0.5f)
                    fx.kick(0f, 0f, 0.025f)
                    squash = -0.5f
                }
                Ev.DUST -> { // dust
                    dustChain++; dustT = 0.4f
                    Sfx.play(Sfx.DUST, 0.8f, (1f + dustChain * 0.05f).coerceAtMost(1.7f), 0.02f)
                    fx.emit(Fx.SPARK, x, y, 3, 1.6f, Pal.cream, 0.07f, 0.3f)
                }
                Ev.STAR -> { // comet star
                    // Star numbers 1 to 3 map to pips 0 to 2; other values clamp into that range.
                    val idx = (v.toInt() - 1).coerceIn(0, 2)
                    starPop[idx] = 1f
                    Sfx.play(Sfx.STAR, 1f, 1f + idx * 0.12f, 0f)
                    Feel.confirm(this)
                    fx.ring(x, y, 1.5f, Pal.gold, 0.5f, 0.18f)
                    fx.emit(Fx.SPARK, x, y, 14, 4f, Pal.gold, 0.12f, 0.6f)
                    fx.callout("COMET STAR", x, y + 0.9f, Pal.gold, 0.8f)
                    fx.kick(0f, 0f, 0.02f, 0.045f)
                }
                Ev.BONK -> { // hard hit
                    Sfx.play(Sfx.BONK, v * 0.5f + 0.5f)
                    fx.ring(x, y, 0.8f, Pal.cream, 0.25f)
                    fx.kick(v * 0.08f)
                    squash = 0.4f
                }
                // v carries the ordinal of the Cause.
                Ev.DEATH -> die(Cause.entries[v.toInt()], x, y)
                Ev.FINISH -> dock()
                Ev.NEAR -> { // near-miss chain
                    chain++; chainT = 1.6f; bestChain = max(bestChain, chain)
                    val words = arrayOf("CLOSE!", "SLICK x2", "WILD x3", "COSMIC x4")
                    // For example, chain 2 shows "SLICK x2" and chain 5 shows "COSMIC x5".
                    val w = if (chain <= 4) words[chain - 1] else "COSMIC x$chain"
                    // The callout is offset toward the corridor centre, away from the side the
                    // event happened on.
                    fx.callout(w, x + (if (x > 0f) -1.2f else 1.2f), y + 0.6f,
                        if (chain >= 3) Pal.crystalLight else Pal.text, if (chain >= 3) 1.1f else 0.9f)
                    Sfx.play(Sfx.NEAR, 0.9f, 1f + min(chain, 6) * 0.07f, 0.02f)
                }
                Ev.SLIDE_OFF -> fx.emit(Fx.PEBBLE, x, y, 4, 1.4f, sector.rockLight, 0.06f, 0.5f, 4f)
            }
        }
        // Clears the buffer so events are not replayed. A die or dock inside the loop does not
        // stop the remaining events from being handled.
        sim.evCount = 0
    }

    private fun die(cause: Cause, x: Float, y: Float) {
        // Setting DYING hides the pod in drawPod and the rope in drawMoons, and update runs finish
        // after 1.05 s.
        phase = Phase.DYING; phaseT = 0f; deathT = t
        Sfx.play(Sfx.CRASH, 1f)
        Sfx.play(Sfx.THUD, 0.8f, 0.9f)
        Feel.heavy(this)
        fx.kick(0.5f, 0.55f, 0.05f, 0.14f)
        fx.emit(Fx.SHARD, x, y, 16, 5.5f, skin.body, 0.14f, 1.1f, 7f)
        fx.emit(Fx.SHARD, x, y, 8, 4.5f, skin.dark, 0.12f, 1.0f, 7f)
        fx.emit(Fx.SMOKE, x, y, 10, 2f, Pal.textSoft, 0.3f, 1f)
        fx.emit(Fx.SPARK, x, y, 10, 5f, skin.trailA, 0.1f, 0.6f)
        fx.ring(x, y, 2.2f, Pal.danger, 0.55f, 0.2f)
        val word = when (cause) {
            Cause.SPIKES -> "CRYSTALS!"; Cause.ROCK -> "ROCK!"; Cause.LASER -> "ZAPPED!"
            Cause.BEHIND -> "TOO SLOW!"; else -> "ADRIFT!"
        }
        fx.callout(word, x, y + 1.1f, Pal.danger, 1.15f)
    }

    private fun dock() {
        // dockY starts at the pod's y. The effects that follow are centred at x 0 on the level's
        // end.
        phase = Phase.DOCKING; phaseT = 0f; dockY = sim.s.y
        Sfx.play(Sfx.DOCK, 1f, 1f, 0f); Sfx.play(Sfx.SHIMMER, 0.8f, 1f, 0f)
        Feel.confirm(this)
        fx.ring(0f, level.length, 3.6f, Pal.mint, 0.8f, 0.25f)
        fx.emit(Fx.SPARK, 0f, level.length, 26, 6f, Pal.mint, 0.12f, 0.9f)
        fx.emit(Fx.SPARK, 0f, level.length, 18, 5f, Pal.gold, 0.1f, 0.9f)
        fx.kick(0f, 0.30f, 0.04f)
    }

    private fun finish(docked: Boolean) {
        phase = Phase.DONE
        val s = sim.s
        // Example: length 101.5 and y 51.5 give 50 / 100 = 0.5. Endless runs always report 1.
        val progress = if (!level.endless)
            ((s.y - 1.5f) / (level.length - 1.5f)).coerceIn(0f, 1f) else 1f
        val r = RunResult(docked, s.stars, s.dustCount, s.nears, bestChain, s.cause,
            progress, s.y.toInt(), runTime, revived)
        if (mode == Mode.SANDBOX) {
            // sandbox: clear → retry; no return to the host
            if (docked) host.onSandboxDone()
            postDelayed({ if (mode == Mode.SANDBOX) { begin(level, sector, true); introLen = 0.35f } },
                if (docked) 900L else 350L)
            return
        }
        host.onRunEnd(r)
    }

    private fun podPos(): Pair<Float, Float> {
        val s = sim.s
        return if (phase == Phase.DOCKING) s.x to dockY else s.x to s.y
    }

    // ===================================================================
    // Render
    // ===================================================================

    private fun sxa(x: Float) = ox + sc * x
    /**
     * World y grows upward while screen y grows downward, and world cam lands on oy. Example: sc
     * 100, oy 1200, cam 10 puts world y 12 at 1000 px.
     */
    private fun sya(y: Float) = oy - sc * (y - cam)

    /**
     * Shake and zoom are applied inside save/restore, so the flash, intro, HUD and coach card
     * drawn after restore stay steady.
     */
    private fun render(c: Canvas) {
        val w = width; val h = height
        // Nothing is drawn before layout gives the view a width.
        if (w == 0) return
        c.save()
        if (fx.shake > 0f) {
            val mag = fx.shake * sc * 0.25f
            // Two unrelated frequencies give an irregular offset of up to a quarter metre times
            // fx.shake on each axis.
            c.translate(sin(t * 91f) * mag, cos(t * 77f) * mag)
        }
        // dock zoom scales about the pod
        val (px, py) = podPos()
        if (fx.zoom > 0f) { val z = 1f + fx.zoom; c.scale(z, z, sxa(px), sya(py)) }

        sky.draw(c, w, h, cam * sc, t, sector)

        // visible world span
        val topWorld = cam + oy / sc + 1f
        val botWorld = cam - (h - oy) / sc - 1f
        drawWalls(c, topWorld, botWorld)
        drawHazards(c, topWorld, botWorld)
        // dock
        if (!level.endless && level.length < topWorld + 2f)
            Art.dock(c, sxa(-HALF_W), sxa(HALF_W), sya(level.length), sc, t, sector)
        // endless best haul line
        if (mode == Mode.ENDLESS && bestHaul > 20 && botWorld <= bestHaul.toFloat() && bestHaul.toFloat() <= topWorld)
            drawBestLine(c, bestHaul.toFloat())

        drawMoons(c, topWorld, botWorld)
        drawPickups(c, topWorld, botWorld)
        drawTrail(c)
        drawPod(c)
        fx.draw(c, ox, oy, cam, sc, display)

        c.restore()
        if (fx.flash > 0f) {
            p.color = Pal.alpha(0xFFFFFFFF.toInt(), fx.flash * 0.7f)
            c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        }

        drawIntro(c)
        drawHud(c)
        drawCoach(c)
    }

    // ---- world ----

    private fun drawWalls(c: Canvas, topW: Float, botW: Float) {
        // Walls sit at world x = ±3, and each side's spans are clipped to the visible range.
        for (side in Side.entries) {
            val xWall = sxa(side.sign * HALF_W)
            // Screen x one metre outside the view on that wall's side.
            val outer = if (side == Side.LEFT) -sc else width + sc
            for (sp in level.walls(side)) {
                if (sp.y1 < botW || sp.y0 > topW) continue
                val a = max(sp.y0, botW); val b = min(sp.y1, topW)
                // The last two flags are true when the span's top or bottom end lies inside the
                // view.
                Art.wall(c, xWall, side.sign, sya(b), sya(a), outer, sector, sc,
                    sp.y1 <= topW, sp.y0 >= botW)
                // pebbles on a 1.1 m grid, hashed from world position, kept off the span ends
                var ty = floor(a / 1.1f).toInt()
                while (ty * 1.1f < b) {
                    val wy = ty * 1.1f
                    // Hashing the grid row and side gives each pebble fixed variation, so pebbles
                    // keep their look as the camera scrolls.
                    val hsh = (ty * 73856093) xor (side.sign * 19349663)
                    // Rows whose low two hash bits are zero get no pebble.
                    if (wy > sp.y0 + 0.4f && wy < sp.y1 - 0.4f && hsh and 3 != 0) {
                        // Hash bit fields give an inset of 0.3 to 0.7 m, a radius of 0.10 to 0.22
                        // m and a y jitter of 0 to 0.5 m.
                        val inFace = 0.3f + ((hsh ushr 4) and 15) / 15f * 0.4f
                        val r = 0.10f + ((hsh ushr 8) and 7) / 7f * 0.12f
                        Art.pebble(c, xWall + side.sign * inFace * sc,
                            sya(wy + ((hsh ushr 12) and 7) / 14f), sc * r * 1.3f, sc * r, sector)
                    }
                    ty++
                }
            }
        }
    }

    private fun drawHazards(c: Canvas, topW: Float, botW: Float) {
        // spikes
        for (sp in level.spikes) {
            if (sp.y1 < botW) continue
            // Breaking here requires spikes to be sorted by y0.
            if (sp.y0 > topW) break
            // The 0.035 floor keeps fully retracted rows visible as a stub.
            val growing = max(0.035f, sp.heightAt(sim.s.t))
            Art.spikes(c, sxa(sp.side.sign * HALF_W), sp.side.sign, sya(sp.y1), sya(sp.y0),
                growing * sc, sc, t)
        }
        // lasers
        for (l in level.lasers) {
            if (l.y < botW) continue; if (l.y > topW) break
            // A reach of 6 m or more spans the whole corridor to the opposite wall.
            val ix = if (l.reach >= 6f) sxa(-l.side.sign * HALF_W) else sxa(l.innerX())
            Art.laser(c, sxa(l.side.sign * HALF_W), l.side.sign, sya(l.y), ix,
                l.active(sim.s.t), l.arming(sim.s.t), sc, sector, t)
        }
        // rocks (moving ones on a faster clock)
        for (r in level.rocks) {
            // The 3 m margin before breaking requires rocks to be in ascending y.
            if (r.y > topW + 3f) break
            if (r.y + r.verticalReach < botW || r.y - r.verticalReach > topW) continue
            val rx = r.xAt(sim.s.t); val ry = r.yAt(sim.s.t)
            val moving = r.amp != 0f || r.ampY != 0f
            Art.rock(c, sxa(rx), sya(ry), r.r * sc * 1.08f, r.seed, sector,
                moving, r.seed * 0.1f + t * (if (moving) 0.6f else 0.15f))
        }
    }

    /**
     * Rings are drawn first, then the rope, then moon bodies, so the rope passes over rings but
     * under moons.
     */
    private fun drawMoons(c: Canvas, topW: Float, botW: Float) {
        // The in-range highlight and HOLD! label appear only during PLAY while untethered.
        val nearIdx = if (phase == Phase.PLAY && sim.s.tether < 0) sim.moonInRange() else -1
        for ((i, m) in level.moons.withIndex()) {
            if (m.y + m.range < botW) continue
            if (m.y - m.range > topW) break
            Art.ring(c, sxa(m.x), sya(m.y), m.range * sc, sector,
                i == nearIdx || i == sim.s.tether, t, sc)
        }
        // rope
        if (sim.s.tether >= 0 && phase != Phase.DYING) {
            val m = level.moons[sim.s.tether]
            Art.rope(c, sxa(m.x), sya(m.y), sxa(sim.s.x), sya(sim.s.y), ropeWobble, t, sc, Pal.cream)
        }
        for ((i, m) in level.moons.withIndex()) {
            if (m.y + m.range < botW) continue
            if (m.y - m.range > topW) break
            // The size guard covers frames where moons were attached before growPulse ran.
            Art.moon(c, sxa(m.x), sya(m.y), m.r * sc, sector, t,
                if (i < moonPulse.size) moonPulse[i] else 0f, -18f + sin(t * 0.5f + i) * 8f)
            // HOLD! label on the in-range slow-mo moon or during the tether lesson
            if (i == nearIdx && (slowMoMoon == i || coachKey == "tether")) {
                p.typeface = display; p.textAlign = Paint.Align.CENTER; p.textSize = sc * 0.50f
                val yy = sya(m.y) - m.range * sc - sc * 0.25f
                p.color = Pal.ink; c.drawText("HOLD!", sxa(m.x), yy + sc * 0.06f, p)
                p.color = sector.accent; c.drawText("HOLD!", sxa(m.x), yy, p)
            }
        }
    }

    private fun drawPickups(c: Canvas, topW: Float, botW: Float) {
        // dust — binary-search the first visible
        val d = level.dust
        var lo = 0; var hi = d.size
        // Lower-bound search for the first index with y at or above botW; it requires dust sorted
        // by y.
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (d[mid].y < botW) lo = mid + 1 else hi = mid }
        var i = lo
        while (i < d.size && d[i].y < topW) {
            // Every fourth dust piece takes the sector accent colour.
            if (!sim.dustTaken[i]) Art.dust(c, sxa(d[i].x), sya(d[i].y), sc * 0.16f, t,
                if (i % 4 == 0) sector.accent else Pal.cream)
            i++
        }
        for ((k, s) in level.stars.withIndex()) {
            if (s.y < botW || s.y > topW) continue
            // Bit k of starMask set means star k is already taken.
            if (sim.s.starMask and (1 shl k) != 0) continue
            Art.cometStar(c, sxa(s.x), sya(s.y + sin(t * 2.4f + k) * 0.12f), sc * 0.42f, t + k)
        }
    }

    private fun drawTrail(c: Canvas) {
        if (trailN < 2 || phase == Phase.INTRO) return
        p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND
        // Width and alpha fall linearly from head to tail. With trailN 10, segment 5 has u 0.5 and
        // is half as wide.
        for (j in 1 until trailN) {
            val u = j.toFloat() / trailN
            p.strokeWidth = sc * 0.42f * (1f - u)
            p.color = Pal.alpha(Pal.mix(skin.trailA, skin.trailB, u), 0.8f * (1f - u))
            c.drawLine(sxa(trailX[j - 1]), sya(trailY[j - 1]), sxa(trailX[j]), sya(trailY[j]), p)
        }
        p.style = Paint.Style.FILL
    }

    private fun drawPod(c: Canvas) {
        if (phase == Phase.DYING) return
        val (px, py) = podPos()
        var y = py
        var alpha = 1f
        var recoil = 1f
        // intro: descend from above
        if (phase == Phase.INTRO && !quickIntro) {
            // The full intro drops the pod from 7 m above, easing out over 0.55 s.
            val u = easeOut((phaseT / 0.55f).coerceIn(0f, 1f))
            y -= (1f - u) * 7f
        }
        // shield pulse
        val shielded = sim.s.t < sim.shieldUntil
        if (shielded) {
            Art.glow(c, sxa(px), sya(y), sc * 1.2f, Pal.mint, 0.6f)
            p.style = Paint.Style.STROKE; p.strokeWidth = sc * 0.06f
            p.color = Pal.alpha(Pal.mint, 0.5f + 0.4f * sin(t * 12f))
            c.drawCircle(sxa(px), sya(y), sc * 0.7f, p)
            p.style = Paint.Style.FILL
            // The pod flickers between full and 70% alpha at 10 Hz while shielded.
            alpha = if ((t * 10).toInt() % 2 == 0) 1f else 0.7f
        }
        val sq = squash.coerceIn(-0.6f, 0.6f)
        // Positive squash makes the pod narrower and taller: sq 0.5 gives sx 0.825 and syy 1.14.
        val sx = 1f + sq * (-0.35f); val syy = 1f + sq * 0.28f
        if (!sim.s.attached && phase != Phase.DOCKING) recoil = 0.55f
        // The layer applies one alpha to the whole pod instead of to each overlapping shape.
        c.saveLayerAlpha(null, (255 * alpha).toInt())
        Art.pod(c, sxa(px), sya(y), rot, sc * 1.02f, skin, sx, syy, recoil, 0f, t)
        c.restore()
    }

    private fun drawBestLine(c: Canvas, y: Float) {
        val yy = sya(y)
        p.color = Pal.alpha(Pal.gold, 0.7f); p.strokeWidth = sc * 0.05f
        // Dashes 0.25 m long every 0.45 m between the two walls.
        var x = sxa(-HALF_W); while (x < sxa(HALF_W)) { c.drawLine(x, yy, x + sc * 0.25f, yy, p); x += sc * 0.45f }
        p.typeface = display; p.textAlign = Paint.Align.CENTER; p.textSize = sc * 0.36f
        p.color = Pal.ink; c.drawText("BEST", ox, yy - sc * 0.12f + sc * 0.04f, p)
        p.color = Pal.gold; c.drawText("BEST", ox, yy - sc * 0.12f, p)
    }

    // ---- intro ----

    private fun drawIntro(c: Canvas) {
        if (phase != Phase.INTRO) return
        val w = width.toFloat(); val h = height.toFloat()
        // On quick intros the iris takes 80% of introLen, for example 0.4 s of a 0.5 s intro.
        val iris = if (quickIntro) introLen * 0.8f else 0.45f   // iris time
        // iris wipe (circle grows from the pod)
        val u = (phaseT / iris).coerceIn(0f, 1f)
        if (u < 1f) {
            // dark cover with a circular hole (even-odd fill)
            path.reset()
            path.fillType = Path.FillType.EVEN_ODD
            path.addRect(0f, 0f, w, h, Path.Direction.CW)
            // Even-odd fill makes the circle a hole in the rectangle. The radius reaches the
            // screen diagonal at u 1, uncovering everything wherever the pod is.
            path.addCircle(sxa(sim.s.x), sya(sim.s.y), hypot(w.toDouble(), h.toDouble()).toFloat() * easeOut(u),
                Path.Direction.CW)
            p.color = Pal.spaceBottom
            c.drawPath(path, p)
        }
        // route title + GO! (not on quick retries or sandbox)
        if (!quickIntro && mode != Mode.SANDBOX) {
            // The title appears at 0.62 s, fades in over 0.28 s, and fades out from 1.42 s to 1.6
            // s.
            val tt = phaseT - 0.62f
            if (tt > 0f && phaseT < 1.6f) {
                val a = (tt / 0.28f).coerceIn(0f, 1f)
                val out = ((phaseT - 1.42f) / 0.18f).coerceIn(0f, 1f)
                // Example: at a 0 and out 0, scl is 1.7.
                val scl = (1f - 0.3f * out) * (1.7f - backOut(a) * 0.7f) // 1.7→1.0 settle
                val al = a.coerceAtMost(1f) * (1f - out)
                val cy = h * 0.40f
                c.save(); c.scale(scl, scl, w / 2, cy)
                p.typeface = display; p.textAlign = Paint.Align.CENTER
                val title = when (mode) {
                    Mode.ENDLESS -> "LONG HAUL"
                    else -> "ROUTE ${level.id}"
                }
                val sub = when (mode) {
                    Mode.ENDLESS -> "How far can you carry it?"
                    else -> sector.name.uppercase()
                }
                p.textSize = sc * 1.05f
                p.color = Pal.alpha(Pal.ink, al); c.drawText(title, w / 2, cy + sc * 0.12f, p)
                p.color = Pal.alpha(Pal.text, al); c.drawText(title, w / 2, cy, p)
                p.textSize = sc * 0.38f; p.letterSpacing = 0.14f
                p.color = Pal.alpha(sector.accent, al); c.drawText(sub, w / 2, cy + sc * 0.70f, p)
                p.letterSpacing = 0f
                c.restore()
            }
            // GO! grows and fades over 0.4 s from 1.3 s, ending exactly at the full 1.7 s
            // introLen.
            if (phaseT > 1.3f) {
                val a = ((phaseT - 1.3f) / 0.4f).coerceIn(0f, 1f)
                p.typeface = display; p.textAlign = Paint.Align.CENTER
                p.textSize = sc * (1.2f + 0.6f * a)
                p.color = Pal.alpha(Pal.ink, 1f - a); c.drawText("GO!", w / 2, h * 0.52f + sc * 0.12f, p)
                p.color = Pal.alpha(Pal.amber, 1f - a); c.drawText("GO!", w / 2, h * 0.52f, p)
            }
        }
    }

    // ---- HUD ----

    private fun drawHud(c: Canvas) {
        if (mode == Mode.SANDBOX) return
        val w = width.toFloat()
        val top = topInset + dpf(context, 22f)
        p.typeface = display
        if (mode != Mode.ENDLESS) {
            // progress bar + 3 star pips
            val bw = w * 0.46f; val bh = dpf(context, 14f)
            val x0 = w / 2 - bw / 2; val y0 = top + dpf(context, 14f)
            rect.set(x0 - dpf(context, 3f), y0 - bh / 2 - dpf(context, 3f),
                x0 + bw + dpf(context, 3f), y0 + bh / 2 + dpf(context, 3f))
            p.color = Pal.ink; c.drawRoundRect(rect, bh, bh, p)
            rect.set(x0, y0 - bh / 2, x0 + bw, y0 + bh / 2)
            p.color = Pal.panelDark; c.drawRoundRect(rect, bh, bh, p)
            // Uses the same 1.5 m start offset as finish, so the bar matches the reported
            // progress.
            val prog = (((podPos().second) - 1.5f) / (level.length - 1.5f)).coerceIn(0f, 1f)
            // fill (≥ height so ends stay round)
            rect.set(x0, y0 - bh / 2, x0 + max(bh, bw * prog), y0 + bh / 2)
            p.color = skin.body; c.drawRoundRect(rect, bh, bh, p)
            rect.set(x0 + bh * 0.3f, y0 - bh * 0.35f, x0 + max(bh, bw * prog) - bh * 0.3f, y0 - bh * 0.05f)
            p.color = 0x55FFFFFF; c.drawRoundRect(rect, bh, bh, p)
            // star pips at star y positions
            for ((k, s) in level.stars.withIndex()) {
                // Only the first three stars get pips, matching starPop's size.
                if (k > 2) break
                val pxp = x0 + ((s.y - 1.5f) / (level.length - 1.5f)).coerceIn(0f, 1f) * bw
                val got = sim.s.starMask and (1 shl k) != 0
                // A pip swells 60% when its star has just been taken.
                val r = dpf(context, 11f) * (1f + starPop[k] * 0.6f)
                Glyphs.starPath(path, pxp, y0, r + dpf(context, 2.5f), (dpf(context, 2.5f) + r) * 0.5f)
                p.color = Pal.ink; c.drawPath(path, p)
                Glyphs.starPath(path, pxp, y0, r, r * 0.5f)
                p.color = if (got) Pal.gold else Pal.panelLight; c.drawPath(path, p)
            }
        } else {
            // Clamped at 0 so a pod below the start never shows a negative distance.
            val dist = max(0, sim.s.y.toInt())
            p.textAlign = Paint.Align.CENTER; p.textSize = dpf(context, 40f)
            p.color = Pal.ink; c.drawText("$dist m", w / 2, top + dpf(context, 30f) + dpf(context, 3f), p)
            p.color = Pal.text; c.drawText("$dist m", w / 2, top + dpf(context, 30f), p)
            p.textSize = dpf(context, 14f); p.color = Pal.gold; p.letterSpacing = 0.12f
            // Switches to NEW BEST once the distance passes the saved best.
            if (bestHaul > 0) c.drawText(if (dist > bestHaul) "NEW BEST" else "BEST $bestHaul m",
                w / 2, top + dpf(context, 50f), p)
            p.letterSpacing = 0f
        }
        // dust counter
        val dx = w - dpf(context, 20f)
        // The count is right-aligned, and the sparkle is placed just left of the measured text
        // width.
        p.textAlign = Paint.Align.RIGHT; p.textSize = dpf(context, 24f)
        val txt = "${sim.s.dustCount}"
        p.color = Pal.ink; c.drawText(txt, dx, top + dpf(context, 23f), p)
        p.color = Pal.text; c.drawText(txt, dx, top + dpf(context, 20f), p)
        val tw = p.measureText(txt)
        Glyphs.sparkle(path, dx - tw - dpf(context, 14f), top + dpf(context, 12f), dpf(context, 11f))
        p.color = Pal.ink; c.drawPath(path, p)
        Glyphs.sparkle(path, dx - tw - dpf(context, 14f), top + dpf(context, 11f), dpf(context, 9f))
        p.color = sector.accent; c.drawPath(path, p)
    }

    // ---- coach ----

    private fun drawCoach(c: Canvas) {
        if (mode == Mode.SANDBOX) return
        // Before any coach entry is reached, a level whose first lesson is flip shows that card at
        // full alpha during PLAY.
        val key = coachKey ?: (if (phase == Phase.PLAY && coachIdx < 0 &&
            level.coach.firstOrNull()?.key == "flip") "flip" else null) ?: return
        val text = COACH[key] ?: return
        val life = when {
            coachKey == null -> 1f      // flip hint before the lesson starts: full alpha
            else -> min(1f, min(coachT * 4f + 0.01f, (4.2f - coachT) * 2f)).coerceIn(0f, 1f)
        }
        // bottom-centre card
        val w = width.toFloat(); val h = height.toFloat()
        val cw = w * 0.86f; val ch = dpf(context, 70f)
        val cx = (w - cw) / 2; val cy = h - bottomInset - ch - dpf(context, 26f)
        c.saveLayerAlpha(null, (255 * life).toInt())
        rect.set(cx, cy, cx + cw, cy + ch + dpf(context, 5f))
        p.color = Pal.ink
        c.drawRoundRect(rect, dpf(context, 20f), dpf(context, 20f), p)
        rect.set(cx + dpf(context, 2.5f), cy + dpf(context, 2.5f),
            cx + cw - dpf(context, 2.5f), cy + ch + dpf(context, 2.5f))
        p.color = Pal.panelDark
        c.drawRoundRect(rect, dpf(context, 18f), dpf(context, 18f), p)
        rect.set(cx + dpf(context, 2.5f), cy + dpf(context, 2.5f),
            cx + cw - dpf(context, 2.5f), cy + ch - dpf(context, 2f))
        p.color = Pal.panel
        c.drawRoundRect(rect, dpf(context, 18f), dpf(context, 18f), p)
        // pulsing tap / hold dot
        val ax = cx + dpf(context, 38f); val ay = cy + ch / 2
        // Hold lessons get a steady breathing dot; the others get a ripple that repeats every
        // 0.625 s.
        val hold = key == "tether" || key == "chain" || key == "over"
        val pulse = if (hold) 0.85f + 0.15f * sin(t * 4f) else (1f - (t * 1.6f % 1f))
        p.color = Pal.alpha(sector.accent, 0.35f * pulse)
        c.drawCircle(ax, ay, dpf(context, 22f) * (1.4f - 0.4f * pulse), p)
        p.color = Pal.ink; c.drawCircle(ax, ay, dpf(context, 13f), p)
        p.color = sector.accent; c.drawCircle(ax, ay, dpf(context, 11f), p)
        p.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        p.textAlign = Paint.Align.LEFT; p.textSize = dpf(context, 15.5f); p.color = Pal.text
        val tx = ax + dpf(context, 30f); val maxw = cx + cw - tx - dpf(context, 14f)
        val lines = wrap(text, maxw)
        // Lines are 20 dp apart, and the first baseline moves up 10 dp per extra line to stay
        // centred on the dot.
        var ty = ay - (lines.size - 1) * dpf(context, 10f) + dpf(context, 5f)
        for (ln in lines) { c.drawText(ln, tx, ty, p); ty += dpf(context, 20f) }
        c.restore()
    }

    /**
     * Greedy wrap on single spaces. A word wider than maxw still gets a line of its own, unbroken.
     */
    private fun wrap(s: String, maxw: Float): List<String> {
        val out = mutableListOf<String>()
        var cur = ""
        for (word in s.split(' ')) {
            val t2 = if (cur.isEmpty()) word else "$cur $word"
            if (p.measureText(t2) > maxw && cur.isNotEmpty()) { out.add(cur); cur = word } else cur = t2
        }
        if (cur.isNotEmpty()) out.add(cur)
        return out
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only the pending chunk is cancelled; the worker thread stays until release.
        pending?.cancel(true)
    }

    companion object {
        /**
         * Keys match Level coach entries. A key with no text here shows no card, because drawCoach
         * returns.
         */
        val COACH = mapOf(
            "flip" to "Your wall ends ahead. Tap anywhere to flip to the other wall!",
            "gap" to "Walls end ahead. Flip across before the gap.",
            "zigzag" to "Gaps switch sides. Keep flipping.",
            "spikes" to "Crystals cut. Run on the clear wall.",
            "rock" to "Rocks float in the middle. Cross before or after them.",
            "tether" to "Both walls end. Hold inside the moon's ring, then let go to sling.",
            "chain" to "Sling from moon to moon. Hold again in the next ring.",
            "over" to "Crystals on both walls. Swing over them on the moon.",
            "sway" to "These rocks drift. Read their rhythm.",
            "laser" to "Beams blink. Cross while they are dark.",
            "orbit" to "Orbiting rocks sweep in a loop. Stay on an outer wall.",
            "pulse" to "Crystal rows retract and rise. Use the clear wall.",
            "relay" to "Beams alternate sides. Read the next beam before flipping."
        )
    }
}
