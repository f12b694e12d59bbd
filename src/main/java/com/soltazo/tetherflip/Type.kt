/*
 * Loads one Typeface from an asset on first use and caches it in a volatile field for every later
 * call. Double-checked locking stops racing first calls from loading it twice. A failed load
 * caches the fallback instead, so the asset is never retried.
 */
package com.soltazo.tetherflip

import android.content.Context
import android.graphics.Typeface

/**
 * Loads the display font (Lilita One, bundled in assets/fonts) once and shares
 * it. Double-checked locking so concurrent first calls load it only once.
 */
object Type {
    @Volatile private var face: Typeface? = null

    fun display(context: Context): Typeface {
        var f = face
        if (f == null) {
            synchronized(this) {
                f = face
                if (f == null) {
                    f = try {
                        Typeface.createFromAsset(context.assets, "fonts/lilita_one.ttf")
                    } catch (e: Exception) {
                        // Missing/corrupt asset must never crash the UI — fall back to bold sans.
                        Typeface.DEFAULT_BOLD
                    }
                    face = f
                }
            }
        }
        // f is non-null here because it was either read from face or assigned inside the lock.
        return f!!
    }
}
