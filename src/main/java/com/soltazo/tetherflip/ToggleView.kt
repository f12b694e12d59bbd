/*
 * Draws an on/off pill switch on a Canvas from two pieces of state: the boolean on and a float
 * progress that onDraw reads. A click flips on, fires the changed callback with the new value,
 * then moves progress to 0 or 1, either at once or through a ValueAnimator whose updates redraw
 * the view. The accessibility delegate reads the same boolean, so the checked state it reports
 * follows every toggle.
 */
package com.soltazo.tetherflip

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.OvershootInterpolator

/**
 * Pill toggle. Draws itself entirely from code: a rounded-rect track with a
 * bouncy thumb.
 */
class ToggleView(
    context: Context,
    private var on: Boolean,
    private val changed: (Boolean) -> Unit,
) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Starts at the end that matches the initial state, so the first draw shows the thumb in place
     * without animating.
     */
    private var progress = if (on) 1f else 0f   // animates 0 (off) → 1 (on)

    init {
        isClickable = true
        isFocusable = true
        setOnClickListener { toggle() }
        // Expose the view to accessibility services as a checkable switch that
        // reports its current on/off state.
        accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = "android.widget.Switch"
                info.isCheckable = true
                // Read each time the node info is built, so it reflects the latest toggle rather
                // than the constructor value.
                info.isChecked = on
            }
        }
    }

    /** Programmatic / tap toggle. Animates unless reduced motion is on. */
    fun toggle() {
        on = !on
        Feel.tap(this)
        // The callback fires before any animation starts, so listeners get the new state while the
        // thumb is still moving.
        changed(on)
        if (reduceMotion(context)) {
            progress = if (on) 1f else 0f
            invalidate()
        } else {
            // Starts from the current progress, not the old end value, so a tap in mid-animation
            // reverses from wherever the thumb is.
            ValueAnimator.ofFloat(progress, if (on) 1f else 0f).apply {
                duration = 220
                // Tension 2 carries values past the target before they settle, for example
                // slightly above 1 on the way ON, so progress can leave the 0..1 range briefly.
                interpolator = OvershootInterpolator(2f)
                addUpdateListener { progress = it.animatedValue as Float; invalidate() }
                start()
            }
        }
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val r = h / 2f
        // Track — outer rim, then a fill blended by progress.
        paint.color = Pal.ink
        c.drawRoundRect(0f, 0f, w, h, r, r, paint)
        // The blend is clamped because overshoot can push progress outside 0..1.
        paint.color = Pal.mix(Pal.panelDark, Pal.mint, progress.coerceIn(0f, 1f))
        c.drawRoundRect(4f, 4f, w - 4f, h - 4f, r - 4f, r - 4f, paint)
        // Thumb — slides off-left (OFF) to off-right (ON).
        val cx = r + (w - 2f * r) * progress
        paint.color = Pal.ink
        // Drawn 2 px lower and with a larger radius (r-3 against r-6) than the thumb, so a rim
        // shows around and below it.
        c.drawCircle(cx, r + 2f, r - 3f, paint)          // drop-shadow block
        paint.color = Pal.cream
        c.drawCircle(cx, r, r - 6f, paint)
        paint.color = Pal.alpha(Color.WHITE, 0.6f)       // highlight tick
        // The offset and radius are fractions of r, so the highlight scales with the view's
        // height.
        c.drawCircle(cx - r * 0.2f, r - r * 0.25f, r * 0.22f, paint)
    }
}
