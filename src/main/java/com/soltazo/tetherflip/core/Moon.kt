/*
 * Plain record of a moon's position, radius and range value.
 */
package com.soltazo.tetherflip.core

class Moon(
    val x: Float, val y: Float, val r: Float,
    val range: Float,
)
