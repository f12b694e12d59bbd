/*
 * Names the two walls, with sign -1 for left, +1 for right.
 */
package com.soltazo.tetherflip.core

enum class Side(val sign: Int) {
    LEFT(-1),
    RIGHT(1);

    val other: Side get() = if (this == LEFT) RIGHT else LEFT
}
