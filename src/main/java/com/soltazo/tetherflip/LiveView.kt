/*
 * Base for views that redraw every frame. The clock starts on first attach and is not reset by
 * later reattaches. The time property derives seconds from that start, or returns a fixed 6 s
 * while Motion.frozen is set. Subclasses call again() at the end of onDraw, and it posts the next
 * frame only when motion is allowed and the view is attached.
 */
package com.soltazo.tetherflip

import android.content.Context
import android.os.SystemClock
import android.view.View

/**
 * Base for views that animate continuously. Provides a shared clock,
 * respects reduced motion, and stops scheduling frames when detached or
 * frozen.
 */
abstract class LiveView(context: Context) : View(context) {

    /**
     * Zero means the view has never been attached.
     */
    private var start = 0L

    /** Seconds since the view first attached, or a fixed 6 s while frozen. */
    protected val time: Float
        get() = if (Motion.frozen) 6f else (SystemClock.uptimeMillis() - start) / 1000f

    /** True when motion should be suppressed entirely. */
    protected val still: Boolean get() = reduceMotion(context)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only the first attach sets the start, so detaching and reattaching keeps the animation's
        // phase.
        if (start == 0L) start = SystemClock.uptimeMillis()
    }

    /** Call at the end of onDraw to schedule the next frame. */
    protected fun again() {
        // When any condition fails, no frame is posted, and the view redraws only when something
        // else invalidates it.
        if (!still && isAttachedToWindow && !Motion.frozen) postInvalidateOnAnimation()
    }

    /** Reset the clock and redraw. */
    fun restartClock() {
        start = SystemClock.uptimeMillis()
        invalidate()
    }
}
