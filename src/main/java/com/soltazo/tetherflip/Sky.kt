/*
 * Paints a space backdrop in three layers each frame: a vertical gradient tinted by the sector, a
 * cached nebula bitmap that scrolls slowly, and 90 stars that twinkle and can stretch into warp
 * streaks. The star table is built once from the seed, so the same seed always gives the same
 * field. The gradient and the nebula bitmap are cached between draw calls and are rebuilt only
 * when the height, tint, size or accent they were built for changes.
 */
package com.soltazo.tetherflip

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import java.util.Random
import kotlin.math.sin

/** Procedurally baked nebula backdrop + drifting starfield. */
class Sky(seed: Int = 7) {
    /**
     * Per-star tables: x and y as fractions of the view, radius, depth layer and twinkle phase.
     */
    private val n = 90
    private val sx = FloatArray(n); private val sy = FloatArray(n)
    private val sr = FloatArray(n); private val sl = IntArray(n)
    private val sp = FloatArray(n)
    init {
        val r = Random(seed.toLong())
        for (i in 0 until n) {
            sx[i] = r.nextFloat(); sy[i] = r.nextFloat()
            // Layer i % 3 is 0, 1 or 2; deeper layers get larger radii (from 0.6 up to 1.6, 2.6 or
            // 3.6) and, in draw, faster scroll and higher alpha.
            sl[i] = i % 3; sr[i] = 0.6f + r.nextFloat() * (1f + sl[i])
            sp[i] = r.nextFloat() * 6.28f
        }
    }
    private var bake: Bitmap? = null
    private var bakeKey = 0L
    private var grad: LinearGradient? = null
    private var gradH = 0f
    private var gradTint = 0
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    /** warp: above 0 the stars are drawn as streaks, longer as it grows. */
    fun draw(c: Canvas, w: Int, h: Int, scroll: Float, t: Float, s: Sector, warp: Float = 0f) {
        // sector gradient bg (rebuilt only when height or tint changes)
        val fH = h.toFloat()
        if (grad == null || gradH != fH || gradTint != s.tint) {
            grad = LinearGradient(0f, 0f, 0f, fH,
                intArrayOf(Pal.mix(Pal.spaceTop, s.tint, 0.5f), Pal.spaceMid, Pal.spaceBottom),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
            gradH = fH; gradTint = s.tint
        }
        p.shader = grad
        c.drawRect(0f, 0f, w.toFloat(), fH, p)
        p.shader = null

        // baked nebula (tiled vertically for parallax scroll)
        val key = (w.toLong() shl 48) or (h.toLong() shl 32) or (s.accent.toLong() and 0xFFFFFFFF)
        if (bake == null || bakeKey != key) {
            // Frees the old bitmap's pixels before its replacement is created.
            bake?.recycle()
            bake = bakeNebula(w, h, s); bakeKey = key
        }
        // The nebula moves at 6% of the scroll speed; with fH 1000 and scroll 20000, nebOff is
        // 200, and the two copies land at -800 and 200, so they cover the screen.
        val nebOff = (scroll * 0.06f) % fH
        c.drawBitmap(bake!!, 0f, nebOff - fH, null)
        c.drawBitmap(bake!!, 0f, nebOff, null)

        // stars (with optional warp streaks)
        for (i in 0 until n) {
            val speed = 0.1f + sl[i] * 0.14f
            // Adding fH and taking the remainder again keeps y in [0, fH) even when the sum is
            // negative: with fH 800, -200 becomes 600.
            val y = ((sy[i] * fH + scroll * speed) % fH + fH) % fH
            val x = sx[i] * w
            // Twinkle swings between 0.1 and 1.0, and deeper layers swing faster.
            val twinkle = 0.55f + 0.45f * sin((t * (1.2f + sl[i]) + sp[i]).toDouble()).toFloat()
            // Every 7th star is warm, every other 5th star is cool, and the rest are white; star
            // 35 is warm. Alpha ranges from 0.405 to 0.9 on layer 2.
            p.color = Pal.alpha(if (i % 7 == 0) 0xFFFFE7B0.toInt() else if (i % 5 == 0) 0xFFBFE9FF.toInt() else 0xFFFFFFFF.toInt(),
                0.55f * twinkle * (sl[i] + 1) / 3f + 0.35f)
            // Star sizes scale with view width relative to 420 px.
            val rr = sr[i] * (w / 420f)
            if (warp > 0f) {
                p.strokeWidth = rr * 1.4f; p.strokeCap = Paint.Cap.ROUND
                // The streak runs upward; with warp 1, fH 1000 and layer 2 it is 240 px long.
                c.drawLine(x, y, x, y - (sl[i] + 1) * warp * fH * 0.08f, p)
            } else c.drawCircle(x, y, rr, p)
        }
    }

    /**
     * The fixed Random(11) gives every sector the same layout; only the third blob colour follows
     * the accent.
     */
    private fun bakeNebula(w: Int, h: Int, s: Sector): Bitmap {
        // Each dimension is kept at 1 or more because a bitmap cannot be zero-sized.
        val bmp = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val r = Random(11)
        val pp = Paint(Paint.ANTI_ALIAS_FLAG)
        val colors = intArrayOf(Pal.nebula, Pal.nebula2, s.accent)
        for (i in 0 until 7) {
            val cx = r.nextFloat() * w; val cy = r.nextFloat() * h
            val rad = bmp.width * (0.25f + r.nextFloat() * 0.45f)
            val col = colors[i % 3]
            // The blobs fade to transparent at their rim; the accent blob is drawn at half the
            // alpha of the other two colours.
            pp.shader = RadialGradient(cx, cy, rad,
                intArrayOf(Pal.alpha(col, if (i % 3 == 2) 0.10f else 0.20f), Pal.alpha(col, 0f)),
                null, Shader.TileMode.CLAMP)
            c.drawCircle(cx, cy, rad, pp)
            // Repeating each blob one height above and below lets the stacked copies in draw meet
            // without a seam.
            c.drawCircle(cx, cy - h, rad, pp); c.drawCircle(cx, cy + h, rad, pp)
        }
        pp.shader = null
        // a faint planet
        val px = w * 0.82f; val py = h * 0.30f; val pr = w * 0.20f
        // The planet sits at 82% of the width and 30% of the height, with a highlight shifted
        // up-left and a shade shifted down-right.
        pp.color = Pal.alpha(Pal.mix(s.rockDark, Pal.spaceMid, 0.4f), 0.75f)
        c.drawCircle(px, py, pr, pp)
        pp.color = Pal.alpha(s.rockLight, 0.18f); c.drawCircle(px - pr * 0.25f, py - pr * 0.25f, pr * 0.75f, pp)
        pp.color = Pal.alpha(s.rockDark, 0.25f); c.drawCircle(px + pr * 0.2f, py + pr * 0.2f, pr * 0.8f, pp)
        return bmp
    }
}
