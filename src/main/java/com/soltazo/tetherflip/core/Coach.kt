package com.soltazo.tetherflip.core

/** A coaching hint, identified by [key], placed at course position [y]. */
class Coach(val y: Float, val key: String)
