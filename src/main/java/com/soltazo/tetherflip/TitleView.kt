/*
 * Draws a word one letter at a time. Each letter drops in from above 0.07 s after the one before
 * it and takes 0.45 s to land, then bobs in an idle wave. Each letter is layered as shadow,
 * outline, fill and a gloss strip. played tracks letters already sounded, so the sound plays once,
 * for every third letter.
 */
package com.soltazo.tetherflip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.min
import kotlin.math.sin

/** Animated logo. Letters drop in with a bounce + idle wave. */
class TitleView(context: Context, private val text: String = "TETHERFLIP") : LiveView(context) {

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    var colors = intArrayOf(Pal.amber, Pal.text)
    /**
     * delay shifts only the drop timing; the idle wave still follows raw time.
     */
    var delay = 0f
    private var played = 0

    init { p.typeface = Type.display(context); p.textAlign = Paint.Align.LEFT }

    override fun onDraw(c: Canvas) {
        val t = time - delay
        // Font size fits the text on the assumption that each glyph is about 0.62 em wide, capped
        // at 90% of the height.
        val fs = min(width / (text.length * 0.62f), height * 0.90f)
        p.textSize = fs
        // measure each char (accounting for letter spacing)
        val widths = FloatArray(text.length)
        var total = 0f
        // Each width is reduced by 2% of the font size to tighten the spacing.
        for (i in text.indices) { widths[i] = p.measureText(text, i, i + 1) - fs * 0.02f; total += widths[i] }
        var x = (width - total) / 2f
        val baseY = height * 0.78f
        for (i in text.indices) {
            // a frozen view shows the settled word
            val k = if (still) 1f else ((t - i * 0.07f) / 0.45f).coerceIn(0f, 1f)
            if (k > 0f && played <= i && !still) {
                played = i + 1
                if (i % 3 == 0) Sfx.play(Sfx.TAP, 0.5f, 1f + i * 0.05f, 0f)
            }
            // When backOut gives 0, the letter sits 0.9 view heights above its baseline.
            val drop = (1f - backOut(k, 2.2f)) * -height * 0.9f
            val idle = if (still) 0f else sin((time * 2.2f + i * 0.55f).toDouble()).toFloat() * fs * 0.025f
            val ch = text.substring(i, i + 1)
            // The first six characters use colors[0] and the rest use colors[1].
            val color = if (i < 6) colors[0] else colors[1]
            val y = baseY + drop + idle
            if (k > 0f) {
                // drop shadow
                p.color = Pal.ink; c.drawText(ch, x, y + fs * 0.09f, p)
                // outline
                p.style = Paint.Style.STROKE; p.strokeWidth = fs * 0.09f; p.strokeJoin = Paint.Join.ROUND
                c.drawText(ch, x, y, p)
                // The style must go back to FILL because the paint is shared by the next letter's
                // shadow.
                p.style = Paint.Style.FILL; p.color = color; c.drawText(ch, x, y, p)
                // gloss band
                c.save(); c.clipRect(x, y - fs * 0.72f, x + widths[i], y - fs * 0.5f)
                p.color = Pal.alpha(0xFFFFFFFF.toInt(), 0.35f); c.drawText(ch, x, y, p)
                c.restore()
            }
            x += widths[i]
        }
        again()
    }
}
