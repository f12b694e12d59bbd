/*
 * Holds the app's ARGB color constants and two helpers. mix blends two colors channel by channel.
 * alpha swaps a color's opacity.
 */
package com.soltazo.tetherflip

import android.graphics.Color

/** Color palette. */
object Pal {
    const val gold = 0xFFFFCD3C.toInt()
    const val goldLight = 0xFFFFF0A0.toInt()
    const val goldDark = 0xFFD08A06.toInt()
    const val amber = 0xFFFFA62B.toInt()
    const val amberLight = 0xFFFFD57E.toInt()
    const val amberDark = 0xFFC8610E.toInt()

    const val panelDark = 0xFF231852.toInt()
    const val panelLight = 0xFF5440A3.toInt()
    const val panel = 0xFF3A2A7A.toInt()
    const val nebula = 0xFF8A2F9E.toInt()
    const val nebula2 = 0xFF2F5FB8.toInt()
    const val mint = 0xFF4FE3B8.toInt()
    const val mintDark = 0xFF1D9A78.toInt()
    const val crystal = 0xFFFF5D9A.toInt()
    const val crystalLight = 0xFFFFB3D0.toInt()
    const val crystalDark = 0xFFB0245E.toInt()
    const val danger = 0xFFFF4D6D.toInt()
    const val dangerDark = 0xFFB3203F.toInt()
    const val ink = 0xFF150A2B.toInt()
    const val text = 0xFFFFF4DD.toInt()
    const val textSoft = 0xFFC4B6F0.toInt()
    const val textInk = 0xFF2B1A12.toInt()
    const val textInkSoft = 0xFF7A6150.toInt()

    const val spaceTop = 0xFF2A1760.toInt()
    const val spaceMid = 0xFF1C0F45.toInt()
    const val spaceBottom = 0xFF0F0828.toInt()
    const val cream = 0xFFFFF4DD.toInt()      // same value as text
    const val creamShade = 0xFFE6CFA8.toInt()

    fun mix(a: Int, b: Int, t: Float): Int {
        // t is clamped, so values outside 0 to 1 return one of the two inputs.
        val f = t.coerceIn(0f, 1f)
        // Each channel moves linearly from a to b, with the fraction truncated; for example, red 0
        // to 200 at t = 0.25 gives 50.
        return Color.argb(
            (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * f).toInt(),
            (Color.red(a) + (Color.red(b) - Color.red(a)) * f).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * f).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f).toInt()
        )
    }

    fun alpha(c: Int, a: Float): Int {
        // The fraction maps to 0 to 255 with truncation, so 0.5 gives 127; the result replaces the
        // top byte and keeps the RGB bits.
        val al = (a.coerceIn(0f, 1f) * 255).toInt()
        return (al shl 24) or (c and 0x00FFFFFF)
    }
}
