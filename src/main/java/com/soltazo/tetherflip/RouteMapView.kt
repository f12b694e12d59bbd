/*
 * Draws one sector's twelve routes as rocks on a snaking path and turns taps on them into route
 * picks. nodePos gives each route's centre from the view size alone, and both onDraw and
 * onTouchEvent call it, so the rocks drawn and the tap targets stay at the same places. Every
 * frame reads progress from Save: delivered routes light the path segment after them, the stars
 * earned fill the row under each rock, and the route from nextRoute gets a pulsing ring. A tap on
 * an unlocked rock calls onPick with the route index (0 to 11); a tap on a locked one plays a bonk
 * and shakes the view instead.
 */
package com.soltazo.tetherflip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.view.MotionEvent
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/** The sector's routes laid out as a trail of rocks that snakes upward, three per row. */
class RouteMapView(
    context: Context,
    private val save: Save,
    var sector: Int,
    private val onPick: (Int) -> Unit,
) : LiveView(context) {

    /**
     * One Paint is shared by every draw call, so each step sets its own style, colour and sizes
     * before drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Must match the twelve routes per sector that Save counts in its unlock and star sums.
     */
    private val nodes = 12

    /**
     * Worked example with w = 1000: pad = 170, so columns 0, 1 and 2 sit at x = 170, 500 and 830
     * before the sine wobble of up to 30 px; nodes 3, 4 and 5 map to columns 2, 1 and 0.
     */
    private fun nodePos(i: Int, w: Float, h: Float): PointF {
        val row = i / 3                       // 0,1,2,3 from bottom to top
        val col = if (row % 2 == 0) i % 3 else 2 - (i % 3)   // snake 0 1 2 / 2 1 0 ...
        // Rock radius, bounded by both width and height; onDraw and onTouchEvent repeat this
        // formula and must stay in step with it.
        val rad = min(w * 0.085f, h * 0.065f)
        val pad = w * 0.17f
        val topRoom = rad * 1.25f
        val bottomRoom = rad * 2.1f
        val x = pad + col * (w - 2 * pad) / 2f + sin(i * 1.7f) * w * 0.03f
        // Row 0 sits at h - 2.1·rad and row 3 at 1.25·rad, so the four rows split the height
        // between those margins into three equal gaps.
        val y = h - bottomRoom - row * (h - topRoom - bottomRoom) / 3f
        return PointF(x, y)
    }

    override fun onDraw(c: Canvas) {
        val t = time
        val w = width.toFloat(); val h = height.toFloat()
        val sec = Sectors.of(sector)
        val rad = min(w * 0.085f, h * 0.065f)
        // Read once per frame; combined below with each route's own unlock check.
        val open = save.sectorUnlocked(sector)

        // path between rocks
        for (i in 0 until nodes - 1) {
            val a = nodePos(i, w, h); val b = nodePos(i + 1, w, h)
            // Segment i runs from route i to route i + 1 and lights up once route i is delivered.
            val lit = save.delivered(save.id(sector, i))
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
            // A wide dark stroke goes down first and a narrower coloured one on top, which gives
            // the path an outline.
            paint.strokeWidth = rad * 0.34f
            paint.color = Pal.ink
            c.drawLine(a.x, a.y, b.x, b.y, paint)
            paint.strokeWidth = rad * 0.18f
            paint.color = if (lit) sec.accent else Pal.panelLight
            c.drawLine(a.x, a.y, b.x, b.y, paint)
            if (lit && !still) {
                // Dust position along the segment: u rises by 0.5 per unit of time and wraps at 1,
                // and each segment is offset by 0.13 so the motes don't move in lockstep.
                val u = (t * 0.5f + i * 0.13f) % 1f
                Art.dust(c, a.x + (b.x - a.x) * u, a.y + (b.y - a.y) * u,
                    rad * 0.2f, t, Pal.cream)
            }
        }

        paint.style = Paint.Style.FILL
        // nextRoute can point into another sector, so the pulse below is drawn only when both
        // sector and index match this view.
        val next = save.nextRoute()
        paint.typeface = Type.display(context)
        paint.textAlign = Paint.Align.CENTER

        for (i in 0 until nodes) {
            val p = nodePos(i, w, h)
            val id = save.id(sector, i)
            val unlocked = open && save.routeUnlocked(sector, i)
            val stars = save.stars(id)

            // active-route pulse
            if (next.first == sector && next.second == i) {
                // Over one cycle the ring grows from 1.2·rad to 2·rad while its alpha fades from
                // 0.5 to 0; when still is set it holds at the midpoint.
                val pul = if (still) 0.5f else (t * 1.2f % 1f)
                paint.color = Pal.alpha(sec.accent, (1f - pul) * 0.5f)
                c.drawCircle(p.x, p.y, rad * (1.2f + pul * 0.8f), paint)
            }

            val moon = when {
                !unlocked -> Pal.panelDark
                stars >= 0 -> sec.moon
                else -> Pal.amber // unlocked, not yet delivered
            }
            val moonDark = when {
                !unlocked -> Pal.ink
                stars >= 0 -> sec.moonDark
                else -> Pal.amberDark
            }

            // rock
            paint.color = Pal.ink
            // Drop shadow, dark body and lit face are stacked circles nudged downward, followed by
            // a small translucent highlight at the upper left.
            c.drawCircle(p.x, p.y + rad * 0.12f, rad + rad * 0.14f, paint)
            paint.color = moonDark
            c.drawCircle(p.x, p.y + rad * 0.1f, rad, paint)
            paint.color = moon
            c.drawCircle(p.x, p.y - rad * 0.04f, rad * 0.92f, paint)
            paint.color = Pal.alpha(0xFFFFFFFF.toInt(), 0.3f)
            c.drawCircle(p.x - rad * 0.3f, p.y - rad * 0.38f, rad * 0.28f, paint)

            // number / lock
            if (unlocked) {
                // The number is drawn twice, first as a half-alpha shadow 0.06·rad lower and then
                // in the light colour on top.
                paint.textSize = rad * 0.95f
                paint.color = Pal.alpha(Pal.ink, 0.5f)
                c.drawText("${i + 1}", p.x, p.y + rad * 0.36f, paint)
                paint.color = Pal.text
                c.drawText("${i + 1}", p.x, p.y + rad * 0.3f, paint)
            } else {
                Glyphs.draw(c, "lock", p.x, p.y, rad * 0.9f, Pal.alpha(Pal.textSoft, 0.8f))
            }

            // stars
            for (k in 0 until 3) {
                // Three stars are spaced 0.62·rad apart under the rock, with the middle one
                // 0.1·rad lower.
                val sx = p.x + (k - 1) * rad * 0.62f
                val sy = p.y + rad * 1.42f + if (k == 1) rad * 0.1f else 0f
                Glyphs.starPath(path, sx, sy, rad * 0.32f, rad * 0.16f)
                paint.color = Pal.ink
                c.drawPath(path, paint)
                Glyphs.starPath(path, sx, sy, rad * 0.25f, rad * 0.12f)
                // Star k lights when stars > k, so 2 stars lights the first two; a never-delivered
                // route (-1) lights none.
                paint.color = if (stars > k) Pal.gold else Pal.panelDark
                c.drawPath(path, paint)
            }
        }
        again()
    }

    /**
     * Returns true for every event, including ACTION_DOWN, which keeps the gesture coming to this
     * view so the ACTION_UP arrives.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_UP) {
            val w = width.toFloat(); val h = height.toFloat()
            val rad = min(w * 0.085f, h * 0.065f)
            for (i in 0 until nodes) {
                val p = nodePos(i, w, h)
                // Hit radius is 1.5·rad, larger than the drawn rock.
                if (hypot(e.x - p.x, e.y - p.y) < rad * 1.5f) {
                    // Rechecks unlock state at tap time instead of trusting what the last frame
                    // drew.
                    if (save.sectorUnlocked(sector) && save.routeUnlocked(sector, i)) {
                        Feel.tap(this); onPick(i)
                    } else {            // gentle refusal
                        Sfx.play(Sfx.BONK, 0.5f); Feel.tick(this)
                        // Shakes the view 12 px right in 50 ms, then eases back to 0 over 160 ms.
                        animate().translationX(12f).setDuration(50)
                            .withEndAction { animate().translationX(0f).setDuration(160).start() }.start()
                    }
                    // Only the first rock in index order within reach handles the tap, even if hit
                    // areas overlap.
                    break
                }
            }
        }
        return true
    }
}
