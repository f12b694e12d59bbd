/*
 * Draws the game's visuals straight onto an Android Canvas with vector paths and one generated
 * glow bitmap, so no image assets are loaded. Each public method draws one element: the player
 * pod, planet, orbit ring, tether rope, rocks, stars, dust, walls, spikes, lasers and the dock.
 * Nearly every method borrows the single shared Paint through fill() or stroke() and the shared
 * Path and RectF scratch objects, so calls are not reentrant and must all come from one drawing
 * thread. Many shapes are drawn as a thick dark stroke followed by a fill of the same path, which
 * leaves a visible outline of half the stroke width.
 */
package com.soltazo.tetherflip

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/** Procedural, vector, stylized "papercraft-cosmic" drawing. No assets. */
object Art {

    /**
     * The one Paint handed out by fill() and stroke(). A returned Paint stays valid only until the
     * next call to either, since each call resets it.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch paths reused by every drawing method; `path` is also where bodyPath() writes the pod
     * outline. A caller must finish with a path before calling anything that rebuilds it.
     */
    private val path = Path()
    private val path2 = Path()
    private val rect = RectF()
    /**
     * Dash of 14 on and 12 off, shared by the idle orbit ring and the laser warning line.
     */
    private val dash = DashPathEffect(floatArrayOf(14f, 12f), 0f)

    /**
     * Resets the shared Paint first, so no shader, filter or path effect from an earlier use
     * carries over into a fill.
     */
    fun fill(color: Int): Paint {
        p.reset(); p.isAntiAlias = true
        p.style = Paint.Style.FILL; p.color = color
        return p
    }

    /**
     * Round joins and caps keep the thick outline strokes free of spikes at sharp path corners.
     */
    fun stroke(color: Int, w: Float): Paint {
        p.reset(); p.isAntiAlias = true
        p.style = Paint.Style.STROKE; p.strokeWidth = w
        p.color = color
        p.strokeJoin = Paint.Join.ROUND; p.strokeCap = Paint.Cap.ROUND
        return p
    }

    // ------------------------------------------------------------------
    // Reusable radial "glow" bitmap (tinted per use)
    // ------------------------------------------------------------------
    private val glowBmp: Bitmap by lazy {
        // Built lazily on the first glow() call: a white disc 128 px wide whose alpha falls from
        // 0.55 at the centre to 0.18 at 45% of the radius and to 0 at the edge. glow() tints it
        // and scales it to any size.
        val s = 128
        val b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val gp = Paint(Paint.ANTI_ALIAS_FLAG)
        // -1 is opaque white as an ARGB Int. Only the alpha stops of this gradient matter, because
        // glow() later replaces the colour.
        gp.shader = RadialGradient(
            s / 2f, s / 2f, s / 2f,
            intArrayOf(Pal.alpha(-1, 0.55f), Pal.alpha(-1, 0.18f), Pal.alpha(-1, 0f)),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
        )
        c.drawCircle(s / 2f, s / 2f, s / 2f, gp)
        b
    }

    /**
     * Colour filters cached by opaque colour, so each distinct RGB gets one filter that later
     * calls reuse.
     */
    private val tints = HashMap<Int, PorterDuffColorFilter>()
    /**
     * A separate Paint with bitmap filtering, so glow() never disturbs the shared `p` that a
     * caller may still be holding.
     */
    private val gpaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dst = RectF()

    /**
     * Draws the glow bitmap stretched to a square of half-size r around (x, y), tinted with color,
     * with strength as its opacity.
     */
    fun glow(c: Canvas, x: Float, y: Float, r: Float, color: Int, strength: Float) {
        // Sizes of 1 px or less and zero or negative strength draw nothing.
        if (r <= 1f || strength <= 0f) return
        // Forcing the alpha byte to 0xFF drops the caller's alpha. For example, 0x80FF8A3C and
        // 0xFFFF8A3C share one cache entry, and opacity comes only from strength.
        val key = color or 0xFF000000.toInt()
        // SRC_IN keeps the bitmap's radial alpha and swaps its white for the key colour.
        val filt = tints.getOrPut(key) { PorterDuffColorFilter(key, PorterDuff.Mode.SRC_IN) }
        gpaint.colorFilter = filt
        // Strength is clamped to 0..1, so 0.45 gives alpha (255 * 0.45).toInt() = 114 and values
        // above 1 give 255.
        gpaint.alpha = (255 * strength.coerceIn(0f, 1f)).toInt()
        dst.set(x - r, y - r, x + r, y + r)
        c.drawBitmap(glowBmp, null, dst, gpaint)
    }

    // ------------------------------------------------------------------
    // Pod (player gingerbread ship)
    // ------------------------------------------------------------------

    /** len = body height. (sx, sy) squash & stretch, rot in degrees. */
    fun pod(
        c: Canvas, x: Float, y: Float, rot: Float, len: Float, skin: Skin,
        sx: Float = 1f, sy: Float = 1f, thrust: Float = 1f, flash: Float = 0f, t: Float = 0f
    ) {
        // All pod geometry scales from len. With len = 100, the shoulder half-width is 62 and the
        // outline is 8.5, drawn as a 17-wide stroke under each fill.
        val w = len * 0.62f          // half-width at shoulders
        val h = len
        val ink = len * 0.085f       // outline thickness

        c.save()
        // Translate, then rotate, then scale, so the squash and stretch in sx and sy act along the
        // pod's own axes after rotation. The restore at the end undoes all three.
        c.translate(x, y); c.rotate(rot); c.scale(sx, sy)

        // --- thruster flame (rear) ---
        if (thrust > 0f) {
            // Flame length flickers with sin(t * 38). With h = 100, thrust = 1 and the sine at 0,
            // fl = 32, so the outer tongue's control point sits 100 * 0.5 + 32 * 1.6 = 101.2 below
            // the centre.
            val fl = (0.32f + (sin(t * 38f) * 0.1f)) * h * thrust
            glow(c, 0f, h * 0.55f, h * 0.9f * thrust, skin.trailA, 0.8f)
            path.reset()
            path.moveTo(-w * 0.28f, h * 0.42f)
            path.quadTo(0f, h * 0.5f + fl * 1.6f, w * 0.28f, h * 0.42f)
            path.close()
            c.drawPath(path, fill(Pal.alpha(skin.trailA, 0.9f)))
            path.reset()
            path.moveTo(-w * 0.14f, h * 0.44f)
            path.quadTo(0f, h * 0.5f + fl, w * 0.14f, h * 0.44f)
            path.close()
            c.drawPath(path, fill(Pal.alpha(Pal.cream, 0.95f)))
        }

        // --- swept side wings ---
        path.reset()
        path.moveTo(-w * 0.42f, h * 0.05f)
        path.lineTo(-w * 0.78f, h * 0.48f)
        path.lineTo(-w * 0.22f, h * 0.36f)
        path.close()
        path.moveTo(w * 0.42f, h * 0.05f)
        path.lineTo(w * 0.78f, h * 0.48f)
        path.lineTo(w * 0.22f, h * 0.36f)
        path.close()
        // Both wings are in one path with two closed subpaths, so a single stroke and a single
        // fill cover both sides.
        c.drawPath(path, stroke(Pal.ink, ink * 2f))
        c.drawPath(path, fill(skin.dark))

        // --- body (per-skin silhouette) ---
        bodyPath(skin.shape, w, h)
        // bodyPath() has just rebuilt `path` with the skin's silhouette. The same path is stroked,
        // filled and then used as the clip below.
        c.drawPath(path, stroke(Pal.ink, ink * 2f))
        c.drawPath(path, fill(Pal.mix(skin.body, 0xFFFFFFFF.toInt(), flash)))

        // The inner save lets the clip confine the shadow, eye, band and seam to the body outline.
        // The first restore below drops the clip and the second drops the pod transform.
        c.save()
        c.clipPath(path)
        // belly shadow
        rect.set(w * 0.12f, -h, w * 1.0f, h)
        c.drawRect(rect, fill(Pal.alpha(skin.dark, 0.55f)))
        // cookie eye
        rect.set(-w * 0.36f, -h * 0.42f, -w * 0.16f, h * 0.22f)
        c.drawRoundRect(rect, w, w, fill(Pal.alpha(Pal.mix(skin.light, -1, flash), 0.95f)))
        // colored band (icing band / eggnog band / etc.)
        rect.set(-w * 1.0f, -h * 0.08f, w * 1.0f, h * 0.06f)
        c.drawRect(rect, fill(skin.band))
        // seam
        rect.set(-w * 1.0f, h * 0.04f, w * 1.0f, h * 0.06f)
        c.drawRect(rect, fill(Pal.alpha(Pal.ink, 0.25f)))
        c.restore()
        c.restore()
    }

    /** Build one of the pod silhouettes into `path` (local coords: top ~ -h/2). */
    private fun bodyPath(shape: Int, w: Float, h: Float) {
        // Output goes into the shared `path`. The round-rect cases also overwrite the shared
        // `rect`.
        path.reset()
        // Only 1 and 2 pick a special outline; every other value, including 0 and negatives, falls
        // to the rounded square.
        when (shape) {
            1 -> { // candy cane — pointed nose
                path.moveTo(0f, -h * 0.52f)
                path.cubicTo(w * 0.5f, -h * 0.30f, w * 0.5f, h * 0.20f, w * 0.36f, h * 0.42f)
                path.lineTo(-w * 0.36f, h * 0.42f)
                path.cubicTo(-w * 0.5f, h * 0.20f, -w * 0.5f, -h * 0.30f, 0f, -h * 0.52f)
                path.close()
            }
            2 -> { // eggnog — round & squat
                rect.set(-w * 0.54f, -h * 0.46f, w * 0.54f, h * 0.44f)
                path.addRoundRect(rect, w * 0.54f, w * 0.5f, Path.Direction.CW)
            }
            else -> { // gingerbread — rounded-square cookie
                rect.set(-w * 0.46f, -h * 0.50f, w * 0.46f, h * 0.44f)
                path.addRoundRect(rect, w * 0.46f, w * 0.46f, Path.Direction.CW)
            }
        }
    }

    // ------------------------------------------------------------------
    // Planet / goal / orbit ring
    // ------------------------------------------------------------------

    fun moon(
        c: Canvas, x: Float, y: Float, r: Float, s: Sector, t: Float,
        pulse: Float = 0f, ringTilt: Float = -18f
    ) {
        // Outline thickness is 10% of the radius but never under 2.5 px, so tiny planets keep a
        // visible outline.
        val ink = max(2.5f, r * 0.10f)
        // pulse grows the planet and its ring together: pulse = 1 makes them 12% larger.
        val rr = r * (1f + pulse * 0.12f)

        // ring back half (behind planet) — saturn band
        c.save(); c.translate(x, y); c.rotate(ringTilt)
        // The ring is an ellipse with half-axes 1.75rr by 0.42rr. This `rect` must stay untouched
        // until the front half is drawn below, because that code reuses it without resetting it.
        rect.set(-rr * 1.75f, -rr * 0.42f, rr * 1.75f, rr * 0.42f)
        // With y pointing down, the sweep from 180 to 360 degrees is the upper half of the
        // ellipse, drawn before the planet so the planet hides its middle.
        c.drawArc(rect, 180f, 180f, false, stroke(Pal.ink, ink * 2.6f))
        c.drawArc(rect, 180f, 180f, false, stroke(s.moonLight, ink * 1.1f))
        c.restore()

        // planet
        c.drawCircle(x, y, rr + ink, fill(Pal.ink))
        c.drawCircle(x, y, rr, fill(s.moon))
        // The clip is built in untranslated canvas coordinates, unlike the ring, and keeps the
        // shadow, highlight and streaks inside the disc.
        c.save(); path.reset(); path.addCircle(x, y, rr, Path.Direction.CW); c.clipPath(path)
        c.drawCircle(x + rr * 0.38f, y + rr * 0.42f, rr * 0.95f, fill(Pal.alpha(s.moonDark, 0.55f)))
        c.drawCircle(x - rr * 0.32f, y - rr * 0.34f, rr * 0.52f, fill(Pal.alpha(s.moonLight, 0.9f)))
        val sp = stroke(Pal.alpha(s.moonDark, 0.45f), rr * 0.14f)
        c.drawLine(x - rr * 0.55f, y + rr * 0.12f, x + rr * 0.10f, y + rr * 0.02f, sp)
        c.drawLine(x - rr * 0.05f, y + rr * 0.50f, x + rr * 0.55f, y + rr * 0.38f, sp)
        c.restore()

        // ring front half (in front of planet)
        c.save(); c.translate(x, y); c.rotate(ringTilt)
        // Sweeping 0 to 180 degrees draws the lower half after the planet, so the ring seems to
        // pass in front of it.
        c.drawArc(rect, 0f, 180f, false, stroke(Pal.ink, ink * 2.6f))
        c.drawArc(rect, 0f, 180f, false, stroke(s.moonLight, ink * 1.1f))
        c.restore()
    }

    /**
     * Line widths scale with `scale`, not radius. The active state is a faint 0.28-wide halo under
     * a bright 0.07-wide line.
     */
    fun ring(c: Canvas, x: Float, y: Float, radius: Float, s: Sector, active: Boolean, t: Float, scale: Float) {
        if (active) {
            c.drawCircle(x, y, radius, stroke(Pal.alpha(s.accent, 0.25f), 0.28f * scale))
            c.drawCircle(x, y, radius, stroke(Pal.alpha(s.accent, 0.95f), 0.07f * scale))
        } else {
            // Idle opacity pulses between 0.28 and 0.48.
            val tw = 0.38f + 0.10f * sin(t * 3f)
            val ps = stroke(Pal.alpha(s.accent, tw), 0.05f * scale)
            ps.pathEffect = dash
            // Rotating the canvas around the centre makes the dashes crawl at 12 degrees per unit
            // of t.
            c.save(); c.rotate(t * 12f, x, y)
            c.drawCircle(x, y, radius, ps); c.restore()
            // Clearing the effect keeps the dash from leaking into later users of the shared Paint
            // that do not reset it.
            ps.pathEffect = null
        }
    }

    // ------------------------------------------------------------------
    // Tether rope between moon and pod
    // ------------------------------------------------------------------

    fun rope(c: Canvas, mx: Float, my: Float, px: Float, py: Float, wobble: Float, t: Float, scale: Float, color: Int) {
        val dx = px - mx; val dy = py - my
        val len = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Ends closer than 1 px draw nothing, which also keeps the division by len below safe.
        if (len < 1f) return
        // (nx, ny) is the unit normal of the rope direction, along which each vertex is pushed
        // sideways.
        val nx = -dy / len; val ny = dx / len
        path.reset(); path.moveTo(mx, my)
        val segs = 12
        for (i in 1..segs) {
            val u = i / segs.toFloat()
            // The sin(u * PI) envelope is zero at both ends, so the rope stays pinned to the moon
            // and the pod and bulges most at the middle. The inner sine scrolls the ripple with t.
            // The peak offset is wobble * scale * 0.35.
            val off = sin(u * Math.PI.toFloat()) * sin(u * 9f - t * 40f) * wobble * scale * 0.35f
            path.lineTo(mx + dx * u + nx * off, my + dy * u + ny * off)
        }
        c.drawPath(path, stroke(Pal.ink, 0.16f * scale))
        c.drawPath(path, stroke(color, 0.075f * scale))
    }

    // ------------------------------------------------------------------
    // Rocks & pebbles
    // ------------------------------------------------------------------

    fun rock(c: Canvas, x: Float, y: Float, r: Float, seed: Int, s: Sector, ember: Boolean, spin: Float) {
        // Three polygons with the same seed and spin give matching outlines: a dark outlined base,
        // a lighter body shifted up-left at 78% size, and a small speck.
        rockPath(path, x, y, r, seed, spin)
        c.drawPath(path, stroke(Pal.ink, 0.20f * r))
        c.drawPath(path, fill(if (ember) Pal.mix(s.rockDark, 0xFF5A2A1A.toInt(), 0.5f) else s.rockDark))
        // path2 holds the inner layers, so the outline in `path` is not rebuilt for them.
        rockPath(path2, x - r * 0.12f, y - r * 0.14f, r * 0.78f, seed, spin)
        c.drawPath(path2, fill(if (ember) Pal.mix(s.rock, 0xFF9A4A2A.toInt(), 0.45f) else s.rock))
        // glossy speck
        rockPath(path2, x - r * 0.30f, y - r * 0.32f, r * 0.36f, seed + 3, spin)
        c.drawPath(path2, fill(Pal.alpha(s.rockLight, 0.8f)))
        // Ember rocks get warmer mixed colours, an orange glow 1.6 times the radius, and a
        // two-segment crack.
        if (ember) {
            glow(c, x, y, r * 1.6f, 0xFFFF8A3C.toInt(), 0.45f)
            val sp = stroke(0xFFFFB35C.toInt(), r * 0.12f)
            c.drawLine(x - r * 0.45f, y + r * 0.15f, x + r * 0.05f, y - r * 0.05f, sp)
            c.drawLine(x + r * 0.05f, y - r * 0.05f, x + r * 0.40f, y + r * 0.25f, sp)
        }
    }

    private fun rockPath(out: Path, x: Float, y: Float, r: Float, seed: Int, spin: Float) {
        out.reset()
        // Nine vertices spaced 40 degrees apart, starting at angle spin.
        val n = 9
        var h = seed * -1640531535
        for (i in 0 until n) {
            h = h * 1103515245 + 12345
            // Int arithmetic wraps on overflow, so the sequence depends only on the seed. One byte
            // of it gives a radius factor from 0.78 to 1.08, and the same seed always yields the
            // same outline.
            val j = 0.78f + ((h ushr 16) and 0xFF) / 255f * 0.30f
            val a = (i * 2f * Math.PI.toFloat() / n) + spin
            val px = x + cos(a) * r * j
            val py = y + sin(a) * r * j
            if (i == 0) out.moveTo(px, py) else out.lineTo(px, py)
        }
        out.close()
    }

    fun cometStar(c: Canvas, x: Float, y: Float, r: Float, t: Float, alpha: Float = 1f) {
        // alpha fades the glow and every layer together, and the star rocks by up to 12 degrees
        // around its centre.
        glow(c, x, y, r * 2.6f, Pal.gold, 0.9f * alpha)
        c.save(); c.rotate(sin(t * 2.2f) * 12f, x, y)
        Glyphs.starPath(path, x, y, r, r * 0.50f)
        c.drawPath(path, stroke(Pal.alpha(Pal.ink, alpha), 0.22f * r))
        c.drawPath(path, fill(Pal.alpha(Pal.gold, alpha)))
        Glyphs.starPath(path, x - r * 0.10f, y - r * 0.12f, r * 0.55f, r * 0.26f)
        c.drawPath(path, fill(Pal.alpha(Pal.goldLight, alpha)))
        c.restore()
    }

    fun dust(c: Canvas, x: Float, y: Float, r: Float, t: Float, color: Int = Pal.cream) {
        // Size twinkles between 0.6 and 1.0 of r. Adding x to the phase keeps specks at different
        // positions out of step.
        val tw = 0.8f + 0.2f * sin(t * 6f + x * 0.05f)
        Glyphs.sparkle(path, x, y, r * tw * 1.25f)
        // A dark sparkle 1.25 times larger behind the coloured one acts as its outline.
        c.drawPath(path, fill(Pal.alpha(Pal.ink, 0.7f)))
        Glyphs.sparkle(path, x, y, r * tw)
        c.drawPath(path, fill(color))
    }

    // ------------------------------------------------------------------
    // Obstacles
    // ------------------------------------------------------------------

    /** Vertical wall. dir > 0: solid on the right of `edge`. dir < 0: solid on the left. */
    fun wall(
        c: Canvas, edge: Float, dir: Int, top: Float, bottom: Float, outer: Float,
        s: Sector, scale: Float, capTop: Boolean, capBottom: Boolean
    ) {
        val ink = scale * 0.09f
        // l and r put `edge` and `outer` in left-to-right order, so the rectangle spans from the
        // tether line to the outer side whichever way the wall faces.
        val l = if (dir < 0) outer else edge
        val r = if (dir < 0) edge else outer
        val cr = scale * 0.45f
        // The first shape uses a negative inset and grows by ink into a dark backing, and the
        // second is the rock fill on top. With scale = 40, ink is 3.6, the corner radius is 18 and
        // the rim is 8 wide.
        wallShape(l, dir, top, r, bottom, capTop, cr, capBottom, -ink, path)
        c.drawPath(path, fill(Pal.ink))
        wallShape(l, dir, top, r, bottom, capTop, cr, capBottom, 0f, path)
        c.drawPath(path, fill(s.rock))
        // Rim, belly and seam are clipped to the uninset rock shape, so they cannot spill past its
        // rounded corners.
        c.save(); c.clipPath(path)
        // lit rim on the tether side
        val rimW = scale * 0.20f
        // The lit rim is the strip of width rimW just inside `edge` on the solid side: [edge, edge
        // + rimW] for dir > 0 and [edge - rimW, edge] for dir < 0.
        rect.set(if (dir < 0) edge - rimW else edge, top, if (dir < 0) edge else edge + rimW, bottom)
        c.drawRect(rect, fill(s.rockLight))
        // dark belly away from the line
        rect.set(if (dir < 0) edge - rimW * 1.6f else edge + rimW, top, if (dir < 0) edge - rimW else edge + rimW * 1.6f, bottom)
        // The darker band runs from rimW to 1.6 rimW inward from the edge.
        c.drawRect(rect, fill(Pal.alpha(s.rockDark, 0.5f)))
        // plasma seam
        rect.set(if (dir < 0) edge - scale * 0.05f else edge, top + scale * 0.1f, if (dir < 0) edge else edge + scale * 0.05f, bottom - scale * 0.1f)
        // The seam is 0.05 scale wide at the edge and stops 0.1 scale short of each end.
        c.drawRect(rect, fill(Pal.alpha(s.accent, 0.85f)))
        c.restore()
    }

    private fun wallShape(
        l: Float, dir: Int, top: Float, r: Float, bottom: Float,
        capTop: Boolean, cr: Float, capBottom: Boolean, inset: Float, out: Path
    ) {
        // The inset moves top and bottom and only the side at x = edge: the left side when dir > 0
        // and the right side when dir < 0. With dir = 0, neither side moves and no corner is
        // rounded.
        out.reset()
        // rounded on the non-tether side, sharp on the tether side where it meets the line
        rect.set(l + if (dir > 0) inset else 0f, top + inset, r - if (dir < 0) inset else 0f, bottom - inset)
        // Radii pairs follow Android's order: top-left, top-right, bottom-right, bottom-left. For
        // dir > 0 the rounded corners are the left ones at `edge`, and for dir < 0 the right ones,
        // also at `edge`.
        val radii = floatArrayOf(
            (if (capTop && dir > 0) cr else 0f), (if (capTop && dir > 0) cr else 0f),
            (if (capTop && dir < 0) cr else 0f), (if (capTop && dir < 0) cr else 0f),
            (if (capBottom && dir < 0) cr else 0f), (if (capBottom && dir < 0) cr else 0f),
            (if (capBottom && dir > 0) cr else 0f), (if (capBottom && dir > 0) cr else 0f)
        )
        out.addRoundRect(rect, radii, Path.Direction.CW)
    }

    /**
     * A dark oval with a faint highlight oval over its upper-left part.
     */
    fun pebble(c: Canvas, x: Float, y: Float, rx: Float, ry: Float, s: Sector) {
        rect.set(x - rx, y - ry, x + rx, y + ry)
        c.drawOval(rect, fill(Pal.alpha(s.rockDark, 0.9f)))
        rect.set(x - rx * 0.8f, y - ry * 0.95f, x + rx * 0.60f, y + ry * 0.25f)
        c.drawOval(rect, fill(Pal.alpha(s.rockLight, 0.35f)))
    }

    /** Spike strip on a wall. dir<0: barbs point right (+x), strip at x=edge. */
    fun spikes(c: Canvas, edge: Float, dir: Int, top: Float, bottom: Float, height: Float, scale: Float, t: Float) {
        val tooth = scale * 0.46f
        // The tooth count is rounded and at least 1, and step stretches to fill the span exactly.
        // A span of 100 with scale 40 gives tooth 18.4, 100 / 18.4 ≈ 5.43, so n = 5 and step = 20.
        val n = max(1, ((bottom - top) / tooth).roundToInt())
        val step = (bottom - top) / n
        val inward = -dir // +x if dir<0 else -x
        // Three passes over all teeth: every outline first, then every fill, then every highlight.
        // This way the fills cover the inner half of neighbouring outlines instead of outlines
        // cutting across teeth.
        for (pass in 0..2) {
            for (i in 0 until n) {
                val y0 = top + i * step
                val y1 = y0 + step
                // Even teeth reach the full height and odd teeth reach 82% of it, giving a ragged
                // strip.
                val tipX = edge + inward * height * (if (i % 2 == 0) 1.0f else 0.82f)
                val my = (y0 + y1) / 2f
                path.reset()
                path.moveTo(edge, y0); path.lineTo(tipX, my); path.lineTo(edge, y1); path.close()
                when (pass) {
                    0 -> c.drawPath(path, stroke(Pal.ink, scale * 0.10f))
                    1 -> c.drawPath(path, fill(Pal.crystal))
                    else -> {
                        path.reset()
                        // The highlight is the upper half of the tooth, from the tooth's top
                        // corner to the tip and back to its midpoint on the edge.
                        path.moveTo(edge, y0); path.lineTo(tipX, my); path.lineTo(edge, my); path.close()
                        c.drawPath(path, fill(Pal.alpha(Pal.crystalLight, 0.85f)))
                    }
                }
            }
        }
        // soft danger glow sweeping along the strip
        val gy = top + (bottom - top) * ((t * 0.6f) % 1f)
        // The glow's centre moves down the strip once every 1 / 0.6 ≈ 1.67 units of t and sits 0.4
        // of the spike height out from the edge.
        glow(c, edge + inward * height * 0.4f, gy, height * 1.2f, Pal.crystal, 0.35f)
    }

    // ------------------------------------------------------------------
    // Lasers & dock
    // ------------------------------------------------------------------

    fun laser(c: Canvas, edge: Float, dir: Int, y: Float, end: Float, active: Boolean, arming: Float, scale: Float, s: Sector, t: Float) {
        // The emitter sits on the inward side of the edge, opposite to dir, like the spike barbs.
        val inward = -dir.toFloat()
        val beamColor = 0xFFFF4F8B.toInt()
        if (active) {
            // The active beam is a glow over its span, a 0.34-scale pink band, a 0.14-scale pale
            // core, and a bright glow at the far end.
            glow(c, (edge + end) / 2f, y, abs(end - edge) * 0.55f, beamColor, 0.5f)
            rect.set(min(edge, end), y - scale * 0.17f, max(edge, end), y + scale * 0.17f)
            c.drawRect(rect, fill(Pal.alpha(beamColor, 0.55f)))
            rect.set(min(edge, end), y - scale * 0.07f, max(edge, end), y + scale * 0.07f)
            c.drawRect(rect, fill(Pal.alpha(Pal.cream, 0.95f)))
            glow(c, end, y, scale * 0.5f, beamColor, 1f)
        } else if (arming > 0f) {
            // warning flicker
            val a = if ((t * 22f).toInt() % 2 == 0) 0.65f else 0.20f
            // The dash flips between 0.65 and 0.20 opacity every 1/22 unit of t, scaled by arming,
            // so the warning fades in as arming rises.
            val sp = stroke(Pal.alpha(beamColor, a * arming), scale * 0.05f)
            sp.pathEffect = dash
            c.drawLine(edge, y, end, y, sp)
            sp.pathEffect = null
        }
        // emitter
        val ex = edge + inward * scale * 0.22f
        // The emitter is drawn after the beam, so it covers the beam's start.
        rect.set(ex - scale * 0.3f, y - scale * 0.32f, ex + scale * 0.3f, y + scale * 0.32f)
        c.drawRoundRect(rect, scale * 0.12f, scale * 0.12f, stroke(Pal.ink, scale * 0.10f))
        c.drawRoundRect(rect, scale * 0.12f, scale * 0.12f, fill(0xFF3B2F5C.toInt()))
        // The lens is pale when active, full beam colour while arming, and dim beam colour
        // otherwise.
        c.drawCircle(ex + inward * scale * 0.08f, y, scale * 0.13f, fill(if (active) Pal.cream else if (arming > 0f) beamColor else Pal.alpha(beamColor, 0.45f)))
    }

    fun dock(c: Canvas, left: Float, right: Float, y: Float, scale: Float, t: Float, s: Sector) {
        // candy cane bars
        val bandColor = Pal.mint
        // Glow strength pulses between 0.4 and 0.7, and its radius is 0.7 of the dock width.
        glow(c, (left + right) / 2f, y, (right - left) * 0.7f, bandColor, 0.55f + 0.15f * sin(t * 4f))
        rect.set(left, y - scale * 0.2f, right, y + scale * 0.2f)
        c.drawRect(rect, fill(Pal.alpha(bandColor, 0.35f)))
        // stripes
        val sp = stroke(Pal.alpha(Pal.cream, 0.9f), scale * 0.07f)
        val n = 7
        for (i in 0 until n) {
            val cx = left + (right - left) * (i + 0.5f) / n
            // Every chevron shares the same offset, which moves from 0 up to 0.3 scale and jumps
            // back every 1 / 1.4 unit of t, so the chevrons drift upward together.
            val off = ((t * 1.4f) % 1f) * scale * 0.3f
            c.drawLine(cx - scale * 0.25f, y + scale * 0.1f - off, cx, y - scale * 0.15f - off, sp)
            c.drawLine(cx, y - scale * 0.15f - off, cx + scale * 0.25f, y + scale * 0.1f - off, sp)
        }
        // end caps
        for (x in floatArrayOf(left, right)) {
            // Caps at `left` and `right` are drawn last so they cover the band's ends, each with a
            // coloured stripe across its middle.
            rect.set(x - scale * 0.32f, y - scale * 0.55f, x + scale * 0.32f, y + scale * 0.55f)
            c.drawRoundRect(rect, scale * 0.15f, scale * 0.15f, stroke(Pal.ink, scale * 0.10f))
            c.drawRoundRect(rect, scale * 0.15f, scale * 0.15f, fill(Pal.cream))
            rect.set(x - scale * 0.32f, y - scale * 0.1f, x + scale * 0.32f, y + scale * 0.1f)
            c.drawRect(rect, fill(bandColor))
        }
    }
}
