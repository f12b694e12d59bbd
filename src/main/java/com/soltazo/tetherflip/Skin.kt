package com.soltazo.tetherflip

/** A purchasable skin. */
class Skin(
    val name: String,
    val body: Int,
    val light: Int,
    val dark: Int,
    val band: Int,
    val trailA: Int,
    val trailB: Int,
    val shape: Int,
    val price: Int,
)
