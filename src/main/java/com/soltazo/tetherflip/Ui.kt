/*
 * The small UI kit every screen is built from: dp units, LinearLayout builders, display-face
 * text, panel buttons (action, candy, tile, round) drawn on PanelDrawable with Glyphs, entrance
 * reveals that reduced motion skips, easing curves, and Feel, the haptic pulses that Settings can
 * switch off.
 */
package com.soltazo.tetherflip

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

// ---- units ----

fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
fun dpf(context: Context, v: Float): Float = v * context.resources.displayMetrics.density

// ---- layout ----

fun vertical(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
/**
 * Children are centred on the cross axis, so glyphs and text of different heights line up in rows
 * such as chip.
 */
fun horizontal(ctx: Context) = LinearLayout(ctx).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
}

/** A fixed gap along the layout's own axis. */
fun LinearLayout.space(dp: Int) {
    // Callers pass dp, not pixels; the conversion happens once here.
    val px = context.dp(dp)
    // The filler is 1 px on the cross axis and px along the main axis, so it adds only a gap: in a
    // row, space(6) is a 6 dp wide view.
    addView(View(context), if (orientation == LinearLayout.VERTICAL) LinearLayout.LayoutParams(1, px)
        else LinearLayout.LayoutParams(px, 1))
}

/** A weighted filler that pushes the views after it to the far end. */
fun LinearLayout.spring() {
    // Zero size with weight 1 takes whatever room the fixed children leave; two springs in one
    // layout split that room evenly.
    addView(View(context), if (orientation == LinearLayout.VERTICAL) LinearLayout.LayoutParams(1, 0, 1f)
        else LinearLayout.LayoutParams(0, 1, 1f))
}

/** A vertical panel on the raised PanelDrawable. */
fun Context.card() = vertical(this).apply {
    // this@card is the Context, because a plain this inside apply is the new LinearLayout.
    background = PanelDrawable(this@card)
    setPadding(dp(16), dp(14), dp(16), dp(18))
}

// ---- text ----

fun Context.title(text: String, size: Float, color: Int = Pal.text) = TextView(this).apply {
    this.text = text; textSize = size; setTextColor(color)
    typeface = Type.display(this@title)
    // setShadowLayer removes the shadow when the radius is 0, so the tiny 0.01 radius keeps a
    // hard-edged copy 2 dp below the text in Pal.ink.
    setShadowLayer(0.01f, 0f, dpf(this@title, 2f), Pal.ink)
}

fun Context.kicker(text: String, color: Int = Pal.textSoft) = TextView(this).apply {
    // The text is uppercased before display, so anything that looks a kicker up by its text must
    // use capitals, as the tests do with tile captions.
    this.text = text.uppercase(); textSize = 13f; setTextColor(color)
    typeface = Type.display(this@kicker); letterSpacing = 0.12f
}

fun Context.label(text: String, size: Float, color: Int) = TextView(this).apply {
    this.text = text; textSize = size; setTextColor(color)
    // A multiplier of 1.15 with no extra adds room between the lines of wrapped body text.
    setLineSpacing(0f, 1.15f)
}

// ---- controls ----

/** A panel button: display-face text with an optional glyph before it. */
class PanelButton(context: Context, private val face: Int, private val slab: Int, private var glyph: String?) : TextView(context) {
    /**
     * Each button owns one drawable so the pressed state can recolour it, and face and slab stay
     * as the resting colours to restore.
     */
    private val panel = PanelDrawable(context, face, slab)

    init {
        background = panel
        typeface = Type.display(context); textSize = 20f
        gravity = Gravity.CENTER; isClickable = true; isFocusable = true
        minHeight = context.dp(58)
        setPadding(context.dp(18), context.dp(10), context.dp(18), context.dp(16))
    }

    /**
     * invalidate is needed because the glyph is painted in onDraw and is not held by a drawable
     * the view tracks.
     */
    fun setGlyph(name: String?) { glyph = name; invalidate() }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // This only dims the button to 45% opacity: a direct performClick still reaches the
        // listener, which the hangar test relies on.
        alpha = if (enabled) 1f else 0.45f
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // A pressed button darkens its face towards the slab.
        panel.face = if (isPressed) Pal.mix(face, slab, 0.45f) else face
        panel.invalidateSelf()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // Without a glyph, only the text is drawn.
        val g = glyph ?: return
        val s = textSize * 1.15f
        val tw = paint.measureText(text.toString())
        // The glyph sits left of the centred text: with width 300, text width 100 and textSize 40,
        // s is 46 and x is 100 - 34.5 = 65.5.
        val x = (width - tw) / 2f - s * 0.75f
        // y is half of the height less 5 dp; a 58 dp button gives 26.5 dp.
        val y = (height - context.dp(5)) / 2f
        // The glyph is drawn twice: first a full-size Pal.ink copy nudged down by 4% of s, then a
        // copy at 90% size in the current text colour on top of it.
        Glyphs.draw(c, g, x, y + s * 0.04f, s, Pal.ink)
        Glyphs.draw(c, g, x, y, s * 0.9f, currentTextColor)
    }
}

/**
 * Returns the button itself so the factories can end their chains with it; the haptic pulse and
 * tap sound come before the caller's action.
 */
private fun PanelButton.onTap(onClick: () -> Unit) = apply {
    setOnClickListener { Feel.tap(it); Sfx.play(Sfx.TAP); onClick() }
}

fun Context.action(text: String, primary: Boolean = false, glyph: String? = null, onClick: () -> Unit) =
    PanelButton(this, if (primary) Pal.amber else Pal.panel, if (primary) Pal.amberDark else Pal.panelDark, glyph).apply {
        this.text = text
        setTextColor(if (primary) Pal.textInk else Pal.text)
        if (!primary) textSize = 17f
        setShadowLayer(0.01f, 0f, dpf(context, 2f), if (primary) Pal.amberLight else Pal.ink)
    }.onTap(onClick)

/**
 * Works like action, but every colour comes from the caller and the text shadow is always Pal.ink.
 */
fun Context.candy(text: String, face: Int, slab: Int, textColor: Int, glyph: String? = null, onClick: () -> Unit) =
    PanelButton(this, face, slab, glyph).apply {
        this.text = text; setTextColor(textColor)
        setShadowLayer(0.01f, 0f, dpf(context, 2f), Pal.ink)
    }.onTap(onClick)

/** The currency or stat chip: a glyph and a number on a dark pill. */
fun Context.chip(glyph: String, color: Int, text: String): Pair<View, TextView> {
    // The value view is returned with the row so the caller can change the number later without
    // searching the tree.
    val value = title(text, 20f)
    val row = horizontal(this).apply {
        background = PanelDrawable(this@chip, Pal.panelDark, Pal.ink, 20f, false)
        setPadding(dp(12), dp(6), dp(16), dp(10))
        addView(GlyphView(this@chip, glyph, color), LinearLayout.LayoutParams(dp(24), dp(24)))
        space(6)
        addView(value)
    }
    return row to value
}

/** A home tile: a glyph over a caption, with a corner badge. */
class Tile(context: Context, glyph: String, text: String, face: Int, slab: Int) : FrameLayout(context) {
    /**
     * The badge is declared before init, so it already exists when init adds it, because Kotlin
     * runs property initialisers and init blocks in declaration order.
     */
    private val badge = context.title("", 13f, Pal.textInk).apply {
        gravity = Gravity.CENTER; visibility = View.GONE
        background = PanelDrawable(context, Pal.crystal, Pal.crystalDark, 12f, false)
    }

    init {
        background = PanelDrawable(context, face, slab, 20f)
        isClickable = true; isFocusable = true; contentDescription = text
        val col = vertical(context).apply {
            gravity = Gravity.CENTER
            addView(GlyphView(context, glyph, Pal.text), LinearLayout.LayoutParams(context.dp(34), context.dp(34)))
            addView(context.kicker(text, Pal.text).apply { textSize = 11f; gravity = Gravity.CENTER; maxLines = 1 })
        }
        // The column fills the tile except for 5 dp at the bottom.
        addView(col, LayoutParams(-1, -1).apply { bottomMargin = context.dp(5) })
        // The badge is added last, so the FrameLayout draws it over the column, as a 26 dp square
        // pinned to the top end corner.
        addView(badge, LayoutParams(context.dp(26), context.dp(26), Gravity.TOP or Gravity.END))
    }

    /**
     * Null or empty text hides the badge; any other text, such as "!", shows it.
     */
    fun setBadge(text: String?) {
        badge.text = text ?: ""
        badge.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

/**
 * Tile is not a PanelButton, so it repeats onTap's sequence here: pulse, tap sound, then the
 * action.
 */
fun Context.tile(glyph: String, text: String, face: Int = Pal.panel, slab: Int = Pal.panelDark, onClick: () -> Unit) =
    Tile(this, glyph, text, face, slab).apply { setOnClickListener { Feel.tap(it); Sfx.play(Sfx.TAP); onClick() } }

/** A round glyph-only button, named for accessibility. */
fun Context.roundButton(glyph: String, contentDescription: String, onClick: () -> Unit): View =
    FrameLayout(this).apply {
        background = PanelDrawable(this@roundButton, Pal.panel, Pal.panelDark, 26f)
        // With no text, the content description is the only name that screen readers and the
        // tests' find can use.
        this.contentDescription = contentDescription
        isClickable = true; isFocusable = true
        addView(GlyphView(this@roundButton, glyph, Pal.text),
            FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER).apply { bottomMargin = dp(4) })
        setOnClickListener { Feel.tap(it); Sfx.play(Sfx.TAP); onClick() }
    }

// ---- motion ----

fun reduceMotion(context: Context): Boolean = Motion.reduced
fun Activity.reduceMotion(): Boolean = reduceMotion(this)

/**
 * This is a cubic ease-out, fast at first and slow at the end: t = 0.5 gives 1 - 0.125 = 0.875.
 */
fun easeOut(t: Float): Float { val u = 1f - t; return 1f - u * u * u }
/**
 * At t = 0, u = -1 and the terms cancel to 0; at t = 1 the result is exactly 1. In between it
 * rises past 1 before settling, e.g. t = 0.9 gives about 1.014.
 */
fun backOut(t: Float, tension: Float = 1.70158f): Float {
    val u = t - 1f
    return 1f + (tension + 1f) * u * u * u + tension * u * u
}

/** Fades and slides a view up into place after [delay] ms; skipped under reduced motion. */
fun reveal(view: View, delay: Long, dist: Float) {
    // Under reduced motion the view keeps the alpha and offset it already has.
    if (reduceMotion(view.context)) return
    // The start state is set at once, so the view never shows in its final place during the delay.
    view.alpha = 0f; view.translationY = dpf(view.context, dist)
    view.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(360)
        .setInterpolator(DecelerateInterpolator(1.6f)).start()
}

/** Staggered entrance of a group's children, top to bottom. */
fun revealChildren(group: ViewGroup) {
    // Child i starts 40 + 45·i ms in, so the fourth child (i = 3) waits 175 ms; every child is
    // animated, whether it is visible or not.
    for (i in 0 until group.childCount) reveal(group.getChildAt(i), 40L + i * 45L, 16f)
}

// ---- haptics ----

object Feel {
    /**
     * The flag is read on every pulse, so turning it off takes effect at once without any change
     * to callers.
     */
    var haptics = true

    /**
     * Every public method below only picks a HapticFeedbackConstants kind and goes through this
     * gate.
     */
    private fun pulse(v: View, kind: Int) { if (haptics) v.performHapticFeedback(kind) }

    fun tap(v: View) = pulse(v, HapticFeedbackConstants.VIRTUAL_KEY)
    fun light(v: View) = pulse(v, HapticFeedbackConstants.KEYBOARD_TAP)
    fun tick(v: View) = pulse(v, HapticFeedbackConstants.CLOCK_TICK)
    fun confirm(v: View) = pulse(v, HapticFeedbackConstants.CONFIRM)
    fun heavy(v: View) = pulse(v, HapticFeedbackConstants.LONG_PRESS)
}
