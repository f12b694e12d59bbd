/*
 * Runs an endlessly redrawn backdrop. Each frame it draws the Sky, optionally an animated hero
 * scene, and then asks for another frame. The hero follows a 5.2 s cycle: 3.2 s travelling round a
 * circular orbit, then 2 s in a loop that swings out and returns. While beat is below 1 the stars
 * streak and scroll faster, and the hero slides in from below. The trail buffer persists across
 * frames.
 */
package com.soltazo.tetherflip

import android.content.Context
import android.graphics.Canvas
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Live animated backdrop with an optional orbiting hero. */
class SkyView(context: Context) : LiveView(context) {

    private val sky = Sky(seed = 9)

    var sector: Sector = Sectors.of(0)
    var skin: Skin = Skins.all[0]
    /** Vertical centre of the hero's orbit, as a fraction of view height. */
    var heroY: Float = 0.30f
    var hero: Boolean = true
    /** 0..1 multiplier — lets scenes ease the hero in. */
    var beat: Float = 1f
    /** Slow scrolling drift of the starfield. */
    var drift: Boolean = true

    // a fixed-length buffer of recent hero positions for the trail
    private val trailX = FloatArray(22); private val trailY = FloatArray(22)
    private var trailN = 0
    private var lastPhase = -1

    override fun onDraw(c: Canvas) {
        val t = time
        val w = width; val h = height
        // With beat 0.5, warp is 1.1 and the scroll jumps ahead by a full view height.
        val warp = if (beat < 1f) (1f - beat) * 2.2f else 0f
        sky.draw(c, w, h, if (drift) 18f * t + (1f - beat) * h * 2f else 0f, t, sector, warp)

        if (hero) drawHero(c, t)

        again()
    }

    private fun drawHero(c: Canvas, t: Float) {
        val w = width.toFloat(); val h = height.toFloat()
        // u is the layout unit; every size and offset in this scene scales from it.
        val u = w / 7.6f
        val cx = w / 2f
        val cy = h * heroY + sin(t * 0.8f) * u * 0.12f
        val r = u * 2.2f
        val period = 5.2f
        // a frozen view holds a fixed mid-orbit pose
        val lt = if (still) 1.2f else t % period

        // ~3.2 s on a leg, ~2 s coiling around the peg
        val legT = 3.2f; val coilT = 2f
        val inLeg = lt < legT
        var kx: Float; var ky: Float; var heading: Float
        if (inLeg) {
            // The leg starts at the top of the orbit and turns at 2.1 rad/s, so after 3.2 s it has
            // swept the 6.72 rad used for the peg.
            val ang = -PI.toFloat() / 2f + lt * 2.1f
            kx = cx + cos(ang) * r; ky = cy + sin(ang) * r
            heading = Math.toDegrees(ang.toDouble()).toFloat() + 180f
        } else {
            val cd = (lt - legT) / coilT
            // angle where the leg ends (legT * 2.1)
            val peg = -PI.toFloat() / 2f + 6.72f
            val pgx = cx + cos(peg) * r; val pgy = cy + sin(peg) * r
            // coil: a full loop that swings out and back to the orbit radius
            val ang = peg + cd * PI.toFloat() * 2f
            // The radius reaches 2.1r at cd 0.5 and comes back to r at cd 1, so the coil ends on
            // the orbit.
            val rad = r * (1f + (sin(cd * PI.toFloat()) * 1.1f))
            kx = cx + cos(ang) * rad; ky = cy + sin(ang) * rad
            // The first 2% of the coil is held on the peg point.
            if (cd < 0.02f) { kx = pgx; ky = pgy }
            heading = Math.toDegrees(ang.toDouble()).toFloat() + 180f
        }
        // while beat < 1 the hero eases in from below and from the side
        if (beat < 1f) {
            // At beat 0 the hero sits one full height lower and 2u to the right.
            val fb = easeOut(beat)
            ky += (1f - fb) * h
            kx += (1f - fb) * u * 2f
        }
        val phase = if (inLeg) 0 else 1
        if (phase != lastPhase) lastPhase = phase
        val on = inLeg

        // ambient rocks drifting behind
        for (i in 0 until 3) {
            // k wraps in 0..1; even rocks cross from left to right and odd rocks from right to
            // left.
            val k = ((t * (0.05f + i * 0.02f) + i * 0.37f) % 1f)
            val ax = w * (if (i % 2 == 0) k else 1f - k)
            val ay = h * (0.12f + i * 0.22f) + sin(t + i) * u * 0.3f
            Art.rock(c, ax, ay, u * (0.28f + i * 0.1f), 31 + i * 17, sector, false, t * 0.3f + i)
        }

        // trail (skipped when frozen)
        if (!still) {
            // Shifts the entries one slot older and puts the newest at index 0, growing up to 22
            // points. Because it advances once per frame, the trail's length depends on frame
            // rate, not time.
            if (trailN > 0) for (i in min(trailN, trailX.size - 1) downTo 1) { trailX[i] = trailX[i - 1]; trailY[i] = trailY[i - 1] }
            trailX[0] = kx; trailY[0] = ky; trailN = min(trailN + 1, trailX.size)
            val sp = Art.stroke(0, 1f)
            for (i in 1 until trailN) {
                // Older segments get thinner, more transparent and shift from trailA toward
                // trailB.
                val f = i / trailN.toFloat()
                sp.strokeWidth = u * 0.4f * (1 - f)
                sp.color = Pal.alpha(Pal.mix(skin.trailA, skin.trailB, f), (1 - f) * 0.75f)
                c.drawLine(trailX[i - 1], trailY[i - 1], trailX[i], trailY[i], sp)
            }
        }

        // orbit ring
        Art.ring(c, cx, cy, r * 1.15f, sector, on, t, u)

        // tether, its slack fading out early in the leg
        if (on && beat >= 1f) {
            // Slack starts at 1 and reaches 0 after 0.5 s of the leg; the rope is hidden during
            // the coil and the ease-in.
            val slackHero = max(0f, 1f - lt * 2f)
            Art.rope(c, cx, cy, kx, ky, slackHero, t, u, Pal.cream)
        }

        // central moon
        Art.moon(c, cx, cy, u * 0.75f, sector, t, if (on && lt < 0.3f) 1f - lt / 0.3f else 0f, sin(t * 0.6f) * 6f - 16f)

        // rider, oriented along its heading
        Art.pod(c, kx, ky, heading, u * 1.05f, skin, 1f, 1f, 1f, 0f, t)
    }
}
