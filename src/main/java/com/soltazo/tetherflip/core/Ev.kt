/*
 * Integer codes 1 to 12 for gameplay events. Each value is distinct, so codes can be compared or
 * switched on directly.
 */
package com.soltazo.tetherflip.core

/**
 * Коды игровых событий.
 */
object Ev {
    const val FLIP = 1
    const val LAND = 2
    const val TETHER = 3
    const val RELEASE = 4
    const val DUST = 5
    const val STAR = 6
    const val BONK = 7
    const val DEATH = 8
    const val FINISH = 9
    const val NEAR = 10
    const val SLIDE_OFF = 11
    const val BUFFERED = 12
}
