/*
 * Shows one glyph scaled to the view's smaller side, with a fixed-colour copy drawn slightly lower
 * and larger beneath the coloured copy as a shadow.
 */
package com.soltazo.tetherflip

import android.content.Context
import android.graphics.Canvas
import android.view.View
import kotlin.math.min

// draws a single glyph with a dark drop shadow underneath
class GlyphView(context: Context, var glyph: String, var color: Int) : View(context) {
    override fun onDraw(c: Canvas) {
        val s = min(width, height).toFloat()
        Glyphs.draw(c, glyph, width / 2f, height / 2f + 0.04f * s, s, Pal.ink) // shadow
        Glyphs.draw(c, glyph, width / 2f, height / 2f - 0.02f * s, 0.9f * s, color)
    }
}
