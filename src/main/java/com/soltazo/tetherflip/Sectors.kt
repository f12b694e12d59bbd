/*
 * Holds the fixed list of sector palettes and maps a sector index to one of them. Each entry fills
 * Sector's fields in constructor order: name, three rock shades, accent, three moon shades, then
 * tint.
 */
package com.soltazo.tetherflip

object Sectors {
    /** The three sectors, in order. */
    val all = listOf(
        // Sector 1 – Pebble Belt
        Sector(
            "Pebble Belt",
            0xFF5D4A96.toInt(), 0xFF8F7BD0.toInt(), 0xFF3A2B6B.toInt(),    // rock
            0xFF46E6C4.toInt(),                                            // accent
            0xFF7FE8CF.toInt(), 0xFFC8FFF0.toInt(), 0xFF2C9C84.toInt(),    // moon
            Pal.spaceTop,
        ),
        // Sector 2 – Moon Orchard
        Sector(
            "Moon Orchard",
            0xFF3D5AA6.toInt(), 0xFF7294E0.toInt(), 0xFF253A78.toInt(),    // rock
            0xFFFF7CC8.toInt(),                                            // accent
            0xFFFF9FD3.toInt(), 0xFFFFD8EE.toInt(), 0xFFC2468B.toInt(),    // moon
            0xFF1D1C66.toInt(),
        ),
        // Sector 3 – Ember Drift
        Sector(
            "Ember Drift",
            0xFF83405F.toInt(), 0xFFC06E8E.toInt(), 0xFF52203F.toInt(),    // rock
            0xFFFF9A3C.toInt(),                                            // accent
            0xFFFFC36B.toInt(), 0xFFFFE8B8.toInt(), 0xFFC9761C.toInt(),    // moon
            0xFF3A0F3E.toInt(),
        ),
    )

    /** Sector used for any index outside [all]. */
    val endless = Sector(
        "Long Haul",
        0xFF4B4A9A.toInt(), 0xFF7F7DD6.toInt(), 0xFF2E2C6A.toInt(),
        0xFF9BE35A.toInt(),
        0xFFB9F27A.toInt(), 0xFFE8FFC8.toInt(), 0xFF5F9E22.toInt(),
        0xFF17184D.toInt(),
    )

    /**
     * Indices 0 to 2 return their listed sector; any other, such as 3 or -1, falls back to
     * endless.
     */
    fun of(i: Int): Sector = all.getOrElse(i) { endless }
}
