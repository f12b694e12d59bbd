/*
 * Shows a pod for a skin, with a selection glow when picked. All sizes scale from the smaller side
 * of the view. When unlocked, the pod bobs with time and trails a fading ribbon, and big previews
 * also sway their roll. When locked, a ghost skin is drawn with no ribbon, plus a padlock and a
 * centered price tag. Each draw ends with again(), which schedules the next frame.
 */
package com.soltazo.tetherflip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.min
import kotlin.math.sin

/**
 * Animated pod preview: gently bobs, trails a fading ribbon and, when big,
 * slowly rolls. Locked skins show a ghost pod with a padlock and the price
 * instead. Pass `big = true` for a larger pod.
 */
class PodPreview(
    context: Context,
    var skin: Skin,
    var locked: Boolean,
    private val big: Boolean
) : LiveView(context) {

    /** The ghost skin is built on each use, so it follows the shape of the skin set now. */
    private val ghost: Skin get() =
        Skin("", Pal.panelDark, Pal.panelLight, Pal.ink, Pal.panel, 0, 0, skin.shape, 0)
    private val tag = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Type.display(context)
        textAlign = Paint.Align.LEFT
        color = Pal.cream
    }

    /** Picker selection halo. */
    var picked = false

    override fun onDraw(c: Canvas) {
        val t = time
        val w = width.toFloat(); val h = height.toFloat()
        // u, the smaller side, scales every size so the preview fits any aspect ratio.
        val u = min(w, h)
        if (picked) Art.glow(c, w / 2, h * 0.45f, u * 0.7f, skin.trailA, 0.7f)

        // Offsetting the phase by price makes pods with different prices bob out of step; the
        // swing is 3% of u.
        val bob = if (still) 0f else sin(t * 2f + skin.price * 0.01f) * u * 0.03f
        // Previews that are not big, or where motion is suppressed, hold a fixed 12° roll instead
        // of swaying.
        val roll = if (big && !still) sin(t * 1.3f) * 14f else 12f

        if (!locked) {
            // fading trail below the pod
            val st = Art.stroke(0, 1f)
            val segs = 10
            // Each segment runs from fraction f to f + 0.1 down and to the left, narrowing and
            // fading as it goes; at f = 0.5 the width is 0.08 u and the alpha is 0.35.
            for (i in 0 until segs) {
                val f = i / segs.toFloat()
                val k = w / 2 - f * u * 0.1f
                val y = h * 0.55f + bob + f * u * 0.35f
                st.strokeWidth = u * 0.16f * (1f - f)
                st.color = Pal.alpha(Pal.mix(skin.trailA, skin.trailB, f), (1f - f) * 0.7f)
                c.drawLine(k, y, w / 2 - (f + 0.1f) * u * 0.1f, h * 0.55f + bob + (f + 0.1f) * u * 0.35f, st)
            }
        }
        val px = w / 2f; val py = h * 0.42f + bob
        Art.pod(c, px, py, roll, u * (if (big) 0.5f else 0.55f),
            if (locked) ghost else skin, 1f, 1f, if (locked) 0f else 1f, 0f, t)

        if (locked) {
            // padlock + price
            Glyphs.draw(c, "lock", w / 2, h * 0.4f, u * 0.22f, Pal.textSoft)
            tag.textSize = u * 0.2f
            val price = skin.price.toString()
            val tw = tag.measureText(price)
            val iconSize = u * 0.17f; val gap = u * 0.04f
            // The icon, gap and price are centered as one group; for example, tw 40, icon 17 and
            // gap 4 put the start at w/2 - 30.5.
            val start = w / 2 - (tw + gap + iconSize) / 2
            // The icon's center sits 0.36 of the text size above the baseline, so it lines up with
            // the digits.
            Glyphs.draw(c, "dust", start + iconSize / 2, h * 0.9f - tag.textSize * 0.36f, iconSize, Pal.mint)
            c.drawText(price, start + iconSize + gap, h * 0.9f, tag)
        }
        again()
    }
}
