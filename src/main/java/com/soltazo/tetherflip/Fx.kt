/*
 * Runs a fixed-size pool of game effects: short-lived particles, expanding shockwave rings,
 * floating text callouts, and the screen-wide shake, flash, zoom and hit-stop values. Gameplay
 * code spawns effects through emit, ring, callout and kick. update(dt) must run once per frame to
 * age, move and retire everything, and draw renders what is left in world units through a camera
 * projection set at the start of each draw. Live particles are packed into indices below count, so
 * removing one moves the last particle into its slot; rings and callouts keep fixed slots that
 * count as free once their life reaches zero.
 */
package com.soltazo.tetherflip

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.roundToInt
import kotlin.random.Random

class Fx {
    // kinds
    companion object {
        const val DOT = 0      // soft circle, fades
        const val SPARK = 1    // sparkle glyph
        const val SHARD = 2    // triangle, rotating
        const val SMOKE = 3    // large soft fading circle
        const val PEBBLE = 4   // dark-rimmed circle
        const val STREAK = 5   // line trailing along the velocity
        const val CALLOUTS = 6
        const val RINGS = 16

        const val MAX = 420
    }

    private var count = 0

    // particle state, one array per field
    private val kind = IntArray(MAX)
    private val x = FloatArray(MAX)
    private val y = FloatArray(MAX)
    private val vx = FloatArray(MAX)
    private val vy = FloatArray(MAX)
    private val life = FloatArray(MAX)
    /**
     * Holds each particle's starting life, so draw can fade it by the ratio life / maxLife.
     */
    private val maxLife = FloatArray(MAX)
    private val size = FloatArray(MAX)
    private val color = IntArray(MAX)
    /**
     * Angle in radians, advanced 6 rad/s in update; only SHARD particles use it.
     */
    private val rot = FloatArray(MAX)
    private val grav = FloatArray(MAX)

    // shockwave rings
    private val ringX = FloatArray(RINGS)
    private val ringY = FloatArray(RINGS)
    private val ringRadius = FloatArray(RINGS)
    private val ringLife = FloatArray(RINGS)
    private val ringMaxLife = FloatArray(RINGS)
    private val ringColors = IntArray(RINGS)
    private val ringWidths = FloatArray(RINGS)

    // text callouts
    private val calloutX = FloatArray(CALLOUTS)
    private val calloutY = FloatArray(CALLOUTS)
    private val calloutLife = FloatArray(CALLOUTS)
    private val calloutTexts = arrayOfNulls<String>(CALLOUTS)
    private val calloutColors = IntArray(CALLOUTS)
    private val calloutScales = FloatArray(CALLOUTS)

    // screen effects, decayed in update()
    var shake = 0f
    var flash = 0f
    var zoom = 0f
    var hitStop = 0f

    // settings
    var density = 1f

    // reduced motion: when on, kick() leaves shake, flash, zoom and hit-stop alone.
    var reduced = false

    // shake toggle
    var shakeOn = true

    private val rnd = Random(3)
    private val glyphPath = Path()
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Live particles are dropped just by resetting count; their array contents are left to be
     * overwritten by later emits.
     */
    fun clear() {
        count = 0
        for (i in 0 until RINGS) ringLife[i] = 0f
        for (i in 0 until CALLOUTS) calloutLife[i] = 0f
        shake = 0f
        flash = 0f
        zoom = 0f
        hitStop = 0f
    }

    fun emit(
        k: Int,
        px: Float,
        py: Float,
        n: Int,
        speed: Float,
        col: Int,
        sz: Float,
        lifeS: Float,
        g: Float = 0f,
        dirX: Float = 0f,
        dirY: Float = 0f,
        spread: Float = 6.28f
    ) {
        // Scales the requested count by density, but always emits at least one: n=10 at density
        // 0.5 gives 5, and n=1 at density 0.2 rounds to 0 and becomes 1.
        val m = max(1, (n * density).roundToInt())
        for (i in 0 until m) {
            // When the pool is full, the remaining particles of this burst are silently dropped.
            if (count >= MAX) return
            val j = count++
            val base =
                if (dirX != 0f || dirY != 0f) atan2(dirY, dirX) + (rnd.nextFloat() - 0.5f) * spread
                else rnd.nextFloat() * 6.28f
            // Speed varies from 0.45 to 1.25 times the given speed, life from 0.6 to 1.2 times
            // lifeS, and size from 0.6 to 1.3 times sz.
            val s = speed * (0.45f + rnd.nextFloat() * 0.8f)
            kind[j] = k
            x[j] = px
            y[j] = py
            vx[j] = cos(base) * s
            vy[j] = sin(base) * s
            life[j] = lifeS * (0.6f + rnd.nextFloat() * 0.6f)
            maxLife[j] = life[j]
            size[j] = sz * (0.6f + rnd.nextFloat() * 0.7f)
            color[j] = col
            rot[j] = rnd.nextFloat() * 6.28f
            grav[j] = g
        }
    }

    fun ring(px: Float, py: Float, radius: Float, col: Int, lifeS: Float = 0.45f, width: Float = 0.12f) {
        // reuse an empty slot, else the one with the least life left
        var j = 0
        var oldest = Float.MAX_VALUE
        for (i in 0 until RINGS) {
            if (ringLife[i] <= 0f) {
                j = i; break
            }
            if (ringLife[i] < oldest) {
                oldest = ringLife[i]; j = i
            }
        }
        ringX[j] = px
        ringY[j] = py
        ringRadius[j] = radius
        ringLife[j] = lifeS
        ringMaxLife[j] = lifeS
        ringColors[j] = col
        ringWidths[j] = width
    }

    /**
     * Uses the same slot choice as ring; every callout lives a fixed 1.1 s, which draw also
     * assumes when it computes progress.
     */
    fun callout(text: String, px: Float, py: Float, col: Int, scale: Float = 1f) {
        var j = 0
        var oldest = Float.MAX_VALUE
        for (i in 0 until CALLOUTS) {
            if (calloutLife[i] <= 0f) {
                j = i; break
            }
            if (calloutLife[i] < oldest) {
                oldest = calloutLife[i]; j = i
            }
        }
        calloutTexts[j] = text
        calloutX[j] = px
        calloutY[j] = py
        calloutLife[j] = 1.1f
        calloutColors[j] = col
        calloutScales[j] = scale
    }

    fun kick(shakeAmt: Float = 0f, flashAmt: Float = 0f, zoomAmt: Float = 0f, stop: Float = 0f) {
        // Taking the max means a weaker kick never shortens an effect that is still running
        // stronger.
        if (shakeOn && !reduced) shake = max(shake, shakeAmt)
        if (!reduced) {
            flash = max(flash, flashAmt); zoom = max(zoom, zoomAmt); hitStop = max(hitStop, stop)
        }
    }

    fun update(dt: Float) {
        var i = 0
        while (i < count) {
            life[i] -= dt
            if (life[i] <= 0f) {
                // Removes the particle by moving the last one into slot i, which does not keep
                // order; skipping i++ makes the moved particle age this same frame.
                count--; copy(count, i); continue
            }
            val drag = when {
                kind[i] == SMOKE -> 2.5f; kind[i] == STREAK -> 1.5f; else -> 0.9f
            }
            // Drag removes drag*dt of the velocity each step, e.g. 4% for SMOKE at dt 0.016; the
            // min(1f, ...) clamp stops a long frame from reversing the velocity.
            vx[i] -= vx[i] * min(1f, drag * dt)
            vy[i] -= vy[i] * min(1f, drag * dt)
            // World y points up, so positive grav pulls particles downward.
            vy[i] -= grav[i] * dt
            x[i] += vx[i] * dt
            y[i] += vy[i] * dt
            rot[i] += 6f * dt
            i++
        }
        for (k in 0 until RINGS) if (ringLife[k] > 0f) ringLife[k] -= dt
        for (k in 0 until CALLOUTS) if (calloutLife[k] > 0f) {
            // Live callouts drift upward by 0.9 world units per second.
            calloutLife[k] -= dt; calloutY[k] += dt * 0.9f
        }
        // Shake 0.8 decays to zero in 0.5 s; hitStop is not decayed here.
        shake = max(0f, shake - dt * 1.6f)
        flash = max(0f, flash - dt * 3.0f)
        zoom = max(0f, zoom - dt * 0.4f)
    }

    private fun copy(from: Int, to: Int) {
        kind[to] = kind[from]; x[to] = x[from]; y[to] = y[from]; vx[to] = vx[from]; vy[to] = vy[from]
        life[to] = life[from]; maxLife[to] = maxLife[from]; size[to] = size[from]; color[to] =
            color[from]; rot[to] = rot[from]; grav[to] = grav[from]
    }

    // one projection for the whole world pass; world y is up, screen y is down
    private var baseScale = 1f
    private var ox = 0f
    private var oy = 0f
    private var camY = 0f

    /**
     * Maps world x to screen pixels using the projection stored by draw.
     */
    private fun sx(v: Float) = ox + baseScale * v

    /**
     * Flips y around the camera: with oy=800, camY=10 and scale 40, world y 12 maps to 800 - 2*40
     * = 720.
     */
    private fun sy(v: Float) = oy - (v - camY) * baseScale

    fun draw(c: Canvas, ox: Float, oy: Float, cam: Float, sc: Float, typeface: Typeface) {
        this.ox = ox
        this.oy = oy
        this.camY = cam
        baseScale = sc
        // shockwave rings, ease-out expansion
        for (k in 0 until RINGS) {
            if (ringLife[k] <= 0f) continue
            // u runs from 0 at spawn to 1 at expiry; the radius grows from 30% to 100% of
            // ringRadius along easeOut(u), while stroke and alpha shrink toward a 1 px faint line.
            val u = 1f - ringLife[k] / ringMaxLife[k]
            val r = ringRadius[k] * (0.3f + easeOut(u) * 0.7f) * sc
            p.style = Paint.Style.STROKE
            p.strokeWidth = ringWidths[k] * sc * (1f - u) + 1f
            p.color = Pal.alpha(ringColors[k], 0.9f * (1f - u))
            c.drawCircle(sx(ringX[k]), sy(ringY[k]), r, p)
        }
        p.style = Paint.Style.FILL
        // Takes a snapshot of count, since the loop only reads the particle arrays.
        val n = count
        for (i in 0 until n) {
            val a = (life[i] / maxLife[i]).coerceIn(0f, 1f)
            val px = sx(x[i])
            val py = sy(y[i])
            val s = size[i] * sc
            when (kind[i]) {
                DOT -> {
                    p.color = Pal.alpha(color[i], a); c.drawCircle(
                        px,
                        py,
                        s * (0.4f + 0.6f * a),
                        p
                    )
                }

                SPARK -> {
                    p.color = Pal.alpha(color[i], a)
                    Glyphs.sparkle(
                        glyphPath,
                        px,
                        py,
                        s * (0.5f + 0.5f * a)
                    ); c.drawPath(glyphPath, p)
                }

                SHARD -> {
                    c.save()
                    // Rotates the canvas about the particle so the triangle can be built
                    // unrotated; save/restore keeps that rotation from leaking into later draws.
                    c.rotate(Math.toDegrees(rot[i].toDouble()).toFloat(), px, py)
                    glyphPath.reset()
                    glyphPath.moveTo(px - s, py + s * 0.6f)
                    glyphPath.lineTo(px + s * 0.2f, py - s)
                    glyphPath.lineTo(px + s, py + s * 0.7f)
                    glyphPath.close()
                    p.color = Pal.alpha(Pal.ink, a)
                    // Draws the thick outline first and then fills over it, so only the outer half
                    // of the stroke shows as a rim.
                    p.style = Paint.Style.STROKE
                    p.strokeWidth = s * 0.35f
                    c.drawPath(glyphPath, p)
                    // Sets style back to FILL, which the other kinds rely on because Paint is
                    // shared.
                    p.style = Paint.Style.FILL
                    p.color = Pal.alpha(color[i], a)
                    c.drawPath(
                        glyphPath,
                        p
                    )
                    c.restore()
                }

                SMOKE -> {
                    // Smoke grows from s to 1.6s while it fades at 45% of the particle alpha.
                    p.color = Pal.alpha(color[i], a * 0.45f); c.drawCircle(
                        px,
                        py,
                        s * (1.6f - a * 0.6f),
                        p
                    )
                }

                PEBBLE -> {
                    p.color = Pal.alpha(Pal.ink, a); c.drawCircle(
                        px,
                        py,
                        s * 1.25f,
                        p
                    ); p.color = Pal.alpha(color[i], a); c.drawCircle(px, py, s, p)
                }

                STREAK -> {
                    p.color = Pal.alpha(color[i], a * 0.8f)
                    p.strokeWidth = s * 0.5f
                    p.strokeCap = Paint.Cap.ROUND
                    p.style = Paint.Style.STROKE
                    c.drawLine(
                        px, py, px - vx[i] * sc * 0.06f, py + vy[i] * sc * 0.06f, p
                    )
                    p.style = Paint.Style.FILL
                }
            }
        }
        // callouts on top
        p.typeface = typeface
        p.textAlign = Paint.Align.CENTER
        for (k in 0 until CALLOUTS) {
            if (calloutLife[k] <= 0f) continue
            // The first 18% of a callout's life (about 0.2 s) pops in with backOut overshoot, and
            // the last 0.3 s fades alpha linearly to zero.
            val u = 1f - calloutLife[k] / 1.1f
            // pop in with overshoot, then hold and fade out at the end
            val pop = if (u < 0.18f) backOut(u / 0.18f) else 1f
            val a = if (calloutLife[k] < 0.3f) calloutLife[k] / 0.3f else 1f
            p.textSize = 0.62f * sc * calloutScales[k] * pop
            // keep callouts inside the screen instead of clipping at the edges
            val px = sx(calloutX[k]).coerceIn(sc * 1.6f, c.width - sc * 1.6f)
            val py = sy(calloutY[k])
            p.color = Pal.alpha(Pal.ink, a)
            // The fixed-colour copy drawn 0.07 units lower acts as a shadow under the coloured
            // text; the text is non-null whenever life is positive, because callout always sets
            // both together.
            c.drawText(calloutTexts[k]!!, px, py + 0.07f * sc, p)
            p.color = Pal.alpha(calloutColors[k], a)
            c.drawText(calloutTexts[k]!!, px, py, p)
        }
    }
}
