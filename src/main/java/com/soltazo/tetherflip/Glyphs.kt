/*
 * Draws small monochrome icons, chosen by name, onto a Canvas. It also builds star and sparkle
 * outlines into a Path the caller passes in. Every icon is drawn with one shared paint and path,
 * so draw resets the path and the paint's color and style first, and leaves the paint in FILL when
 * it returns. Some icons stroke an outline and then switch back to fill. Others fill shapes
 * directly, or mix both.
 */
package com.soltazo.tetherflip

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface

/**
 * Simple monochrome glyphs. Each draws in [color] centered within a box of
 * [size], using one shared paint and path.
 */
object Glyphs {

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    /** Draw glyph [name] centered at (cx, cy) inside a [size]×[size] box. */
    fun draw(c: Canvas, name: String, cx: Float, cy: Float, size: Float, color: Int) {
        // s is half the box side, and every coordinate below is a fraction of s, so 1.0 reaches
        // the box edge; for example, size 40 gives s = 20, and the play tip lands at cx + 17.
        val s = size / 2f
        // Color and style are set on every call because the previous glyph may have left the
        // shared paint stroked or recolored.
        p.color = color; p.style = Paint.Style.FILL
        p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
        // The path is shared across calls, so without this reset the new glyph would be added to
        // the last one's outline.
        path.reset()
        // A name that matches no branch draws nothing, but the paint is still reset to FILL at the
        // end.
        when (name) {
            "play" -> {
                path.moveTo(cx - s * 0.55f, cy - s * 0.80f)
                path.lineTo(cx + s * 0.85f, cy)
                path.lineTo(cx - s * 0.55f, cy + s * 0.80f)
                path.close()
                // Stroking the triangle with round joins before filling it rounds its corners and
                // fattens it by half the stroke width, 0.11 s.
                stroke(0.22f * s); c.drawPath(path, p) // round the join
                fill(); c.drawPath(path, p)
            }
            "pause" -> {
                // Each bar is 0.5 s wide and 1.5 s tall, with a 0.4 s gap between them.
                c.drawRoundRect(cx - s * 0.70f, cy - s * 0.75f, cx - s * 0.20f, cy + s * 0.75f, s * 0.18f, s * 0.18f, p)
                c.drawRoundRect(cx + s * 0.20f, cy - s * 0.75f, cx + s * 0.70f, cy + s * 0.75f, s * 0.18f, s * 0.18f, p)
            }
            "retry" -> {
                stroke(0.30f * s)
                // Canvas angles grow clockwise with y pointing down, so the arc starts up and to
                // the right at -60° and sweeps 290°, leaving a 70° opening.
                c.drawArc(cx - s * 0.70f, cy - s * 0.70f, cx + s * 0.70f, cy + s * 0.70f, -60f, 290f, false, p)
                fill()
                // arrowhead at the open end
                val ang = Math.toRadians(-60.0)
                // This is the arc's start point at -60°; cos is 0.5 and sin is about -0.866, so it
                // sits near (cx + 0.35 s, cy - 0.61 s).
                val ax = cx + s * .70f * Math.cos(ang).toFloat()
                val ay = cy + s * .70f * Math.sin(ang).toFloat()
                // The arrowhead triangle is placed by offsets from that arc point, so it moves
                // with the ring.
                path.moveTo(ax + s * 0.42f, ay - s * 0.05f)
                path.lineTo(ax - s * 0.10f, ay - s * 0.50f)
                path.lineTo(ax - s * 0.20f, ay + s * 0.32f)
                path.close(); c.drawPath(path, p)
            }
            "check" -> {
                // The check is an open two-segment polyline that is only stroked and never filled.
                stroke(0.32f * s)
                path.moveTo(cx - s * 0.62f, cy)
                path.lineTo(cx - s * 0.15f, cy + s * 0.48f)
                path.lineTo(cx + s * 0.70f, cy - s * 0.50f)
                c.drawPath(path, p); fill()
            }
            "close" -> {
                stroke(0.30f * s)
                c.drawLine(cx - s * 0.55f, cy - s * 0.55f, cx + s * 0.55f, cy + s * 0.55f, p)
                c.drawLine(cx + s * 0.55f, cy - s * 0.55f, cx - s * 0.55f, cy + s * 0.55f, p)
                fill()
            }
            "lock" -> {
                stroke(0.22f * s)
                // The top half of an oval forms the shackle; its legs run down to -0.10 s, under
                // the body's top edge at -0.15 s, so no gap shows.
                c.drawArc(cx - s * 0.42f, cy - s * 0.90f, cx + s * 0.42f, cy - s * 0.05f, 180f, 180f, false, p)
                c.drawLine(cx - s * 0.42f, cy - s * 0.48f, cx - s * 0.42f, cy - s * 0.10f, p)
                c.drawLine(cx + s * 0.42f, cy - s * 0.48f, cx + s * 0.42f, cy - s * 0.10f, p)
                fill()
                // The body is drawn after fill(), so it is solid rather than outlined.
                c.drawRoundRect(cx - s * 0.68f, cy - s * 0.15f, cx + s * 0.68f, cy + s * 0.80f, s * 0.18f, s * 0.18f, p)
            }
            "dust" -> { // currency mark
                sparkle(path, cx, cy, s * 0.95f)
                c.drawPath(path, p)
            }
            "star" -> {
                starPath(path, cx, cy, s * 1.0f, s * 0.45f)
                c.drawPath(path, p)
            }
            "back" -> {
                stroke(0.30f * s)
                // An open chevron, stroked; next below is its mirror image.
                path.moveTo(cx + s * 0.25f, cy - s * 0.65f)
                path.lineTo(cx - s * 0.40f, cy)
                path.lineTo(cx + s * 0.25f, cy + s * 0.65f)
                c.drawPath(path, p); fill()
            }
            "next" -> {
                stroke(0.30f * s)
                path.moveTo(cx - s * 0.25f, cy - s * 0.65f)
                path.lineTo(cx + s * 0.40f, cy)
                path.lineTo(cx - s * 0.25f, cy + s * 0.65f)
                c.drawPath(path, p); fill()
            }
            "home" -> { // roof + walls
                // Roof and walls are traced as one closed polygon, with eaves at ±0.85 s and walls
                // at ±0.60 s, so a single fill draws the whole house.
                path.moveTo(cx, cy - s * 0.85f)
                path.lineTo(cx + s * 0.85f, cy - s * 0.05f)
                path.lineTo(cx + s * 0.60f, cy - s * 0.05f)
                path.lineTo(cx + s * 0.60f, cy + s * 0.75f)
                path.lineTo(cx - s * 0.60f, cy + s * 0.75f)
                path.lineTo(cx - s * 0.60f, cy - s * 0.05f)
                path.lineTo(cx - s * 0.85f, cy - s * 0.05f)
                path.close(); c.drawPath(path, p)
            }
            "gear" -> { // teeth ring + hub
                val teeth = 8
                for (i in 0 until teeth) {
                    // teeth / 2f is 4, so a is i·π/4, which spaces the eight teeth 45° apart.
                    val a = (i * Math.PI / (teeth / 2f)).toFloat()
                    // Save and restore keep each rotation about the center from adding up across
                    // teeth.
                    c.save()
                    c.rotate(Math.toDegrees(a.toDouble()).toFloat(), cx, cy)
                    // Each tooth reaches from 0.92 s down to 0.50 s from the center, so the 0.62 s
                    // disc drawn next covers its inner end.
                    c.drawRoundRect(cx - s * 0.17f, cy - s * 0.92f, cx + s * 0.17f, cy - s * 0.50f, s * 0.08f, s * 0.08f, p)
                    c.restore()
                }
                c.drawCircle(cx, cy, s * 0.62f, p)
                // The hub takes the ink color at 55% alpha, not the caller's color; the next call
                // resets the color.
                p.color = Pal.alpha(Pal.ink, 0.55f)
                c.drawCircle(cx, cy, s * 0.24f, p)
            }
            "help" -> { // ?
                // These text settings stay on the shared paint after the call, though only text
                // drawing reads them.
                p.textAlign = Paint.Align.CENTER
                p.typeface = Typeface.DEFAULT_BOLD
                p.textSize = s * 1.7f
                // The baseline is lowered by 0.6 s so the glyph's body sits roughly on cy.
                c.drawText("?", cx, cy + s * 0.60f, p)
            }
            "sound" -> { // speaker + waves
                // The speaker is one closed polygon: a rectangle at the back widening into a cone.
                path.moveTo(cx - s * 0.80f, cy - s * 0.30f)
                path.lineTo(cx - s * 0.40f, cy - s * 0.30f)
                path.lineTo(cx + s * 0.10f, cy - s * 0.75f)
                path.lineTo(cx + s * 0.10f, cy + s * 0.75f)
                path.lineTo(cx - s * 0.40f, cy + s * 0.30f)
                path.lineTo(cx - s * 0.80f, cy + s * 0.30f)
                path.close(); c.drawPath(path, p)
                stroke(0.14f * s)
                // One thin arc centered 0.2 s right of center, spanning -50° to 50°, forms the
                // sound wave.
                c.drawArc(cx - s * 0.20f, cy - s * 0.45f, cx + s * 0.60f, cy + s * 0.45f, -50f, 100f, false, p)
                fill()
            }
            "film" -> { // video camera
                c.drawRoundRect(cx - s * 0.80f, cy - s * 0.55f, cx + s * 0.35f, cy + s * 0.55f, s * 0.15f, s * 0.15f, p)
                // The lens is a triangle whose left tip touches the body at cx + 0.40 s.
                path.moveTo(cx + s * 0.40f, cy); path.lineTo(cx + s * 0.85f, cy - s * 0.45f)
                path.lineTo(cx + s * 0.85f, cy + s * 0.45f); path.close()
                c.drawPath(path, p)
            }
            "loop" -> { // ∞
                stroke(0.26f * s)
                // Two stroked ovals meet at cx to form the figure eight.
                c.drawOval(cx - s * 0.85f, cy - s * 0.45f, cx, cy + s * 0.45f, p)
                c.drawOval(cx, cy - s * 0.45f, cx + s * 0.85f, cy + s * 0.45f, p)
                fill()
            }
            "routes" -> { // connected waypoints ending in a star
                stroke(0.16f * s)
                // The stroked segments join three waypoints and end at the star's center.
                c.drawLine(cx - s * 0.60f, cy + s * 0.55f, cx, cy - s * 0.10f, p)
                c.drawLine(cx, cy - s * 0.10f, cx + s * 0.60f, cy + s * 0.20f, p)
                c.drawLine(cx + s * 0.60f, cy + s * 0.20f, cx + s * 0.30f, cy - s * 0.70f, p)
                fill()
                // Dots go on the first three waypoints; the fourth gets the star instead.
                for ((x, y) in listOf(
                    cx - s * 0.60f to cy + s * 0.55f,
                    cx to cy - s * 0.10f,
                    cx + s * 0.60f to cy + s * 0.20f
                )) {
                    c.drawCircle(x, y, s * 0.20f, p)
                }
                // starPath resets the path itself, so the star is the only outline drawn here.
                starPath(path, cx + s * 0.30f, cy - s * 0.70f, s * 0.30f, s * 0.14f)
                c.drawPath(path, p)
            }
            "pod" -> { // tilted capsule with two fins
                c.save()
                // The capsule and fins are drawn in a frame rotated 35° about the center; restore
                // undoes it.
                c.rotate(35f, cx, cy)
                c.drawRoundRect(cx - s * 0.38f, cy - s * 0.80f, cx + s * 0.38f, cy + s * 0.60f, s * 0.38f, s * 0.38f, p)
                // Both fins are separate closed subpaths in one path, so one drawPath fills them
                // both.
                path.moveTo(cx - s * 0.38f, cy + s * 0.10f)
                path.lineTo(cx - s * 0.70f, cy + s * 0.75f)
                path.lineTo(cx - s * 0.20f, cy + s * 0.50f)
                path.close()
                path.moveTo(cx + s * 0.38f, cy + s * 0.10f)
                path.lineTo(cx + s * 0.70f, cy + s * 0.75f)
                path.lineTo(cx + s * 0.20f, cy + s * 0.50f)
                path.close()
                c.drawPath(path, p)
                c.restore()
            }
            "chart" -> { // 1 2 3 bars
                // The three bars share a bottom at +0.80 s, with tops rising from left to right.
                c.drawRoundRect(cx - s * 0.80f, cy + s * 0.05f, cx - s * 0.35f, cy + s * 0.80f, s * 0.10f, s * 0.10f, p)
                c.drawRoundRect(cx - s * 0.22f, cy - s * 0.45f, cx + s * 0.22f, cy + s * 0.80f, s * 0.10f, s * 0.10f, p)
                c.drawRoundRect(cx + s * 0.35f, cy - s * 0.85f, cx + s * 0.80f, cy + s * 0.80f, s * 0.10f, s * 0.10f, p)
            }
        }
        fill()
    }

    private fun stroke(w: Float) { p.style = Paint.Style.STROKE; p.strokeWidth = w }
    private fun fill() { p.style = Paint.Style.FILL }

    /**
     * Builds a star with ten vertices 36° apart, starting straight up and alternating between
     * outer radius r and inner radius inner; the path is cleared first.
     */
    fun starPath(path: Path, cx: Float, cy: Float, r: Float, inner: Float) {
        path.reset()
        for (i in 0 until 10) {
            // π/5 is 36°, and the -π/2 shift puts vertex 0, an outer point, at the top.
            val a = Math.PI / 5 * i - Math.PI / 2
            val rr = if (i % 2 == 0) r else inner
            val x = (cx + Math.cos(a) * rr).toFloat()
            val y = (cy + Math.sin(a) * rr).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
    }

    /** A soft four-point sparkle. */
    fun sparkle(path: Path, cx: Float, cy: Float, r: Float) {
        // Four quadratic curves join points at distance r on each axis. Their control points lie
        // close to the center at ±0.4·k, which is ±0.104 r, so the sides pinch inward; for
        // example, r = 19 gives control offsets of about 2.
        path.reset()
        val k = r * 0.26f
        path.moveTo(cx, cy - r)
        path.quadTo(cx + k * .4f, cy - k * .4f, cx + r, cy)
        path.quadTo(cx + k * .4f, cy + k * .4f, cx, cy + r)
        path.quadTo(cx - k * .4f, cy + k * .4f, cx - r, cy)
        path.quadTo(cx - k * .4f, cy - k * .4f, cx, cy - r)
        path.close()
    }
}
