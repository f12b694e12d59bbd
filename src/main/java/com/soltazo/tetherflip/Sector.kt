package com.soltazo.tetherflip

/** Palette + identity for a sector. */
class Sector(
    val name: String,
    val rock: Int, val rockLight: Int, val rockDark: Int,
    val accent: Int,
    val moon: Int, val moonLight: Int, val moonDark: Int,
    val tint: Int,
)
