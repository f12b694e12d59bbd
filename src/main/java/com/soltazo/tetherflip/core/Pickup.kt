package com.soltazo.tetherflip.core

/* A collectible point: dust or a comet star. */
class Pickup(val x: Float, val y: Float)
