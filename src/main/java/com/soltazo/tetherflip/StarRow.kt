/*
 * Draws a row of star slots and lights the first `count` of them one after another, with a sound
 * and a haptic tick as each one appears. rung remembers how many stars have already triggered, so
 * each fires its effects only once. A lit star scales down from oversize and spins into place.
 */
package com.soltazo.tetherflip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.min

/** Row of `of` stars; the first `count` light up in turn. */
class StarRow(
    context: Context,
    private val count: Int,
    private val of: Int = 3,
    private val start: Float = 0.35f,
) : LiveView(context) {

    private var rung = 0
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun onDraw(c: Canvas) {
        val t = time
        // Size lets `of` stars fit the width at 2.6 sizes each, capped at 45% of the height.
        val size = min(width / (of * 2.6f), height * 0.45f)
        for (i in 0 until of) {
            // Stars are centred 2.5 sizes apart; with of 3 the offsets are -1, 0 and 1.
            val cx = width / 2f + (i - (of - 1) / 2f) * size * 2.5f
            val cy = height / 2f + if (i == 1) -size * 0.18f else size * 0.08f
            // dark hole
            Glyphs.starPath(path, cx, cy, size + 4f, ((size + 4f) * 0.5f))
            p.color = Pal.ink; c.drawPath(path, p)
            Glyphs.starPath(path, cx, cy, size, size * 0.5f)
            p.color = Pal.panelDark; c.drawPath(path, p)

            val on = i < count
            if (on) {
                // a frozen view shows the earned stars fully lit
                var k = if (still) 1f else ((t - start - i * 0.38f) / 0.32f).coerceIn(0f, 1f)
                if (k > 0f && rung <= i && !still) {
                    rung = i + 1
                    Sfx.play(Sfx.STAR, 1f, 1f + i * 0.14f, 0f)
                    performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
                }
                if (k > 0f) {
                    // Scale is 2.2 when backOut gives 0 and 1 when it gives 1.
                    val s = 2.2f - backOut(k, 2.4f) * 1.2f
                    // burst glow
                    Art.glow(c, cx, cy, min(size * 2.4f, height * 0.5f) * k, Pal.gold, 0.8f)
                    c.save()
                    c.scale(s, s, cx, cy)
                    // The star turns from 60° back to 0 as k grows.
                    c.rotate((1f - k) * 60f, cx, cy)
                    Art.cometStar(c, cx, cy, size * 0.92f, 0f)
                    c.restore()
                }
            }
        }
        again()
    }
}
