/*
 * A Drawable that paints a raised rounded panel in stacked layers with one paint. An ink rim fills
 * the bounds. Inside it, a slab-colored rounded rect is inset by the rim width. The face color
 * covers the same area but ends a fixed depth above the bottom, so a strip of slab shows as a
 * lower wall. When gloss is on, a faint strip near the top adds a sheen.
 */
package com.soltazo.tetherflip

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Rounded panel drawn in layers: a dark rim, a slab, and a face inset at the
 * bottom so a low wall of the slab shows beneath it, with an optional soft
 * top sheen.
 */
class PanelDrawable(
    private val context: Context,
    var face: Int = Pal.panel,
    var slab: Int = Pal.panelDark,
    private val radiusDp: Float = 22f,
    /** Soft top sheen; false gives a flat face. */
    private val gloss: Boolean = true
) : Drawable() {

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /** The alpha given by setAlpha, applied over each layer's own alpha. */
    private var fade = 255

    override fun draw(c: Canvas) {
        val b = bounds
        // The radius, rim and depth are recomputed from the context on every draw, so they follow
        // the current density values.
        val r = dpf(context, radiusDp)
        val o = dpf(context, 2.5f)   // rim
        val depth = dpf(context, 5f)  // thickness of the bottom wall

        // dark rim / bezel
        tone(Pal.ink)
        c.drawRoundRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), r, r, p)
        // side + bottom slab — full silhouette in the dark slab tone
        tone(slab)
        // The corner radius shrinks by the rim width so the slab's corners stay concentric with
        // the rim's.
        c.drawRoundRect(b.left + o, b.top + o, b.right - o, b.bottom - o, r - o, r - o, p)
        // flat face on top, inset by `depth` at the bottom so only a LOW wall
        // (the dark slab) shows along the bottom
        tone(face)
        // The face's bottom edge is depth above the slab's, so only a strip depth tall of the slab
        // shows below it.
        c.drawRoundRect(b.left + o, b.top + o, b.right - o, b.bottom - o - depth, r - o, r - o, p)
        if (gloss) {                 // soft top sheen, no lower-edge highlight
            tone(0x26FFFFFF)
            // The sheen is inset by half the radius on each side and spans from 4 to 9 dp below
            // the rim's inner top.
            c.drawRoundRect(b.left + o + r * .5f, b.top + o + dpf(context, 4f),
                b.right - o - r * .5f, b.top + o + dpf(context, 9f), r, r, p)
        }
    }

    /**
     * Sets a layer's colour, then scales its alpha by [fade], since setting a colour resets the
     * alpha.
     */
    private fun tone(color: Int) { p.color = color; p.alpha = p.alpha * fade / 255 }

    override fun setAlpha(alpha: Int) { fade = alpha }
    /**
     * The filter is kept on the shared paint, so it applies to every layer of every later draw.
     */
    override fun setColorFilter(filter: ColorFilter?) { p.colorFilter = filter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
