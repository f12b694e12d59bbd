/*
 * Draws one of four charts, picked by kind, scaling every drawn length, angle and number by an
 * eased progress factor k so shapes grow from zero on entry. One Paint and one RectF are reused
 * for every shape, so each branch sets style, color and text size before drawing and puts back the
 * letter spacing or typeface it changed. Most shapes are drawn as a dark, slightly larger or
 * offset copy first and then the colored body, giving the raised look.
 */
package com.soltazo.tetherflip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A reusable animated, rounded 3D chart. Values animate 0→target on entry.
 * kind: 0 = ring gauge (values[0]=value, max, caption),
 *       1 = rounded 3D bars (values per bar, labels = bar labels, colors rotate),
 *       2 = 3D donut with legend (values, labels, colors),
 *       3 = bar history (only the last bar shows its value).
 */
class ChartView(
    context: Context,
    private val kind: Int,
    private val values: FloatArray,
    private val labels: Array<String> = emptyArray(),
    private val colors: IntArray = intArrayOf(Pal.amber),
    private val max: Float = 1f,
    private val caption: String = ""
) : LiveView(context) {

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    override fun onDraw(c: Canvas) {
        // When still is set the chart is drawn finished; otherwise progress reaches 1 once time
        // hits 1.1, for example time 0.55 feeds 0.5 into easeOut.
        val k = if (still) 1f else easeOut((time / 1.1f).coerceIn(0f, 1f))
        val w = width.toFloat(); val h = height.toFloat()
        val disp = Type.display(context)
        p.typeface = disp
        // Set every frame because the donut legend leaves alignment at LEFT on the shared Paint.
        p.textAlign = Paint.Align.CENTER

        when (kind) {
            RING -> { // ring gauge
                val r = min(w, h) * 0.38f
                val cx = w / 2f; val cy = h * 0.46f
                val sw = r * 0.28f
                // track
                p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND
                // The wider dark stroke drawn first shows as a 3 px rim around the track; with r =
                // 100 the track is 28 wide and the rim stroke 34.
                p.strokeWidth = sw + 6f; p.color = Pal.ink; c.drawCircle(cx, cy, r, p)
                p.strokeWidth = sw; p.color = Pal.panelDark; c.drawCircle(cx, cy, r, p)
                // value arc
                rect.set(cx - r, cy - r, cx + r, cy + r)
                // The arc starts at the top (-90°) and runs clockwise; value 30 of max 40 at k = 1
                // sweeps 270°.
                val sweep = 360f * (values[0] / max).coerceIn(0f, 1f) * k
                p.color = colors[0]
                c.drawArc(rect, -90f, sweep, false, p)
                // number
                p.style = Paint.Style.FILL
                p.textSize = r * 0.62f
                // The number counts up with k and is rounded, so 30 shows as 15 at k = 0.5.
                val num = (values[0] * k).roundToInt().toString()
                p.color = Pal.ink; c.drawText(num, cx, cy + r * 0.24f, p)
                // The dark copy drawn 0.04 r lower acts as a drop shadow for the light text.
                p.color = Pal.text; c.drawText(num, cx, cy + r * 0.2f, p)
                p.textSize = r * 0.24f; p.color = Pal.textSoft
                c.drawText("of ${max.toInt()}", cx, cy + r * 0.52f, p)
                // caption
                p.textSize = min(w * 0.10f, h * 0.1f); p.color = Pal.textSoft
                p.letterSpacing = 0.12f
                c.drawText(caption.uppercase(), cx, h * 0.97f, p)
                // Reset because the shared Paint would otherwise space out the text of later
                // draws.
                p.letterSpacing = 0f
            }
            BARS -> { // rounded 3D bars
                // Clamped so an empty array does not divide by zero; the loop then draws nothing.
                val n = values.size.coerceAtLeast(1)
                val baseY = h * 0.80f; val topY = h * 0.12f
                val slot = w / n
                val bw = slot * 0.5f
                for (i in values.indices) {
                    val cxx = slot * (i + 0.5f)
                    // With h = 200 the usable height is 160 − 24 = 136, so value 5 of max 10 gives
                    // a 68 px bar at k = 1.
                    val bh = (baseY - topY) * (values[i] / max).coerceIn(0f, 1f) * k
                    // shadow
                    rect.set(cxx - bw / 2 - 3f, baseY - bh - 3f, cxx + bw / 2 + 3f, baseY + 3f)
                    p.color = Pal.ink; c.drawRoundRect(rect, bw * 0.3f, bw * 0.3f, p)
                    // 3D body
                    rect.set(cxx - bw / 2, baseY - bh.coerceAtLeast(4f), cxx + bw / 2, baseY)
                    // Colors repeat by index, so two colors alternate across the bars.
                    p.color = colors[i % colors.size]
                    c.drawRoundRect(rect, bw * 0.3f, bw * 0.3f, p)
                    // top highlight
                    rect.set(cxx - bw / 2 + bw * 0.15f, baseY - bh.coerceAtLeast(4f) + 4f,
                        cxx - bw / 2 + bw * 0.35f, baseY - 6f)
                    // The translucent highlight is skipped for short bars, where its top would sit
                    // below its bottom.
                    p.color = 0x40FFFFFF; if (bh > 12f) c.drawRoundRect(rect, bw, bw, p)
                    // value above each bar
                    p.textSize = min(slot * 0.32f, h * 0.10f); p.color = Pal.text
                    // In this branch kind is BARS, so every bar gets its value drawn above it.
                    if (kind == BARS || i == values.size - 1)
                        c.drawText((values[i] * k).roundToInt().toString(), cxx, baseY - bh - 10f, p)
                    // label
                    if (i < labels.size) {
                        p.textSize = min(slot * 0.20f, h * 0.075f); p.color = Pal.textSoft
                        c.drawText(labels[i], cxx, h * 0.95f, p)
                    }
                }
            }
            HISTORY -> { // rounded 3D bar history
                val n = values.size.coerceAtLeast(1)
                val baseY = h * 0.80f; val topY = h * 0.12f
                val slot = w / n
                // Same layout as the bar chart but with wider bars, 62% of each slot instead of
                // 50%.
                val bw = slot * 0.62f
                for (i in values.indices) {
                    val cxx = slot * (i + 0.5f)
                    val bh = (baseY - topY) * (values[i] / max).coerceIn(0f, 1f) * k
                    rect.set(cxx - bw / 2 - 3f, baseY - bh - 3f, cxx + bw / 2 + 3f, baseY + 3f)
                    p.color = Pal.ink; c.drawRoundRect(rect, bw * 0.3f, bw * 0.3f, p)
                    rect.set(cxx - bw / 2, baseY - bh.coerceAtLeast(4f), cxx + bw / 2, baseY)
                    p.color = colors[i % colors.size]
                    c.drawRoundRect(rect, bw * 0.3f, bw * 0.3f, p)
                    rect.set(cxx - bw / 2 + bw * 0.15f, baseY - bh.coerceAtLeast(4f) + 4f,
                        cxx - bw / 2 + bw * 0.35f, baseY - 6f)
                    p.color = 0x40FFFFFF; if (bh > 12f) c.drawRoundRect(rect, bw, bw, p)
                    // Only the newest, rightmost bar shows its number.
                    if (i == values.size - 1) {
                        p.textSize = min(slot * 0.32f, h * 0.10f); p.color = Pal.text
                        c.drawText((values[i] * k).roundToInt().toString(), cxx, baseY - bh - 10f, p)
                    }
                    // label
                    if (i < labels.size) {
                        p.textSize = min(slot * 0.20f, h * 0.075f); p.color = Pal.textSoft
                        c.drawText(labels[i], cxx, h * 0.95f, p)
                    }
                }
            }
            DONUT -> { // 3D donut + legend
                // The radius uses half the width because the legend takes the right side.
                val r = min(w * 0.5f, h) * 0.38f
                val cx = r * 1.25f; val cy = h / 2f
                val sw = r * 0.42f
                // The total is floored at 1 to avoid dividing by zero, so values summing to 0.5
                // fill only 180°.
                val total = values.sum().coerceAtLeast(1f)
                p.style = Paint.Style.STROKE; p.strokeWidth = sw + 6f
                p.color = Pal.ink; c.drawCircle(cx, cy, r, p)
                p.strokeWidth = sw
                rect.set(cx - r, cy - r, cx + r, cy + r)
                // With no positive total, a plain ring stands in for the empty donut.
                if (values.sum() <= 0f) { p.color = Pal.panelDark; c.drawCircle(cx, cy, r, p) }
                var start = -90f
                for (i in values.indices) {
                    val sweep = 360f * (values[i] / total) * k
                    p.color = colors[i % colors.size]
                    if (sweep > 0f) c.drawArc(rect, start, sweep, false, p)
                    // Each slice starts where the previous one ended, so slices tile clockwise
                    // from the top.
                    start += 360f * (values[i] / total) * k
                }
                // legend
                p.style = Paint.Style.FILL; p.textAlign = Paint.Align.LEFT
                p.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                // Rows are 0.14 h apart and the first is lifted by half the block; three items sit
                // at cy − 0.14 h, cy and cy + 0.14 h.
                val lx = cx + r + sw; var ly = cy - (values.size - 1) * h * 0.07f
                p.textSize = h * 0.095f
                for (i in values.indices) {
                    // The larger dark circle behind each color dot gives it an outline.
                    p.color = Pal.ink; c.drawCircle(lx + 8f, ly - h * 0.03f, h * 0.042f, p)
                    p.color = colors[i % colors.size]; c.drawCircle(lx + 8f, ly - h * 0.03f, h * 0.032f, p)
                    p.color = Pal.text
                    // A missing label prints as blank, and the value is truncated to a whole
                    // number.
                    c.drawText("${labels.getOrElse(i) { "" }}  ${values[i].toInt()}", lx + h * 0.1f, ly, p)
                    ly += h * 0.14f
                }
                // The display typeface is restored because the legend switched the shared Paint to
                // sans-serif.
                p.typeface = disp
            }
        }
        // again is called only while k is below 1, so once the entry animation finishes it is no
        // longer requested.
        if (k < 1f) again()
    }

    /**
     * These constants match the kind values handled in onDraw.
     */
    companion object { const val RING = 0; const val BARS = 1; const val DONUT = 2; const val HISTORY = 3 }
}
