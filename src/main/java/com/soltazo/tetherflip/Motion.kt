/*
 * Global flags; LiveView reads frozen to pin its clock and stop frames.
 */
package com.soltazo.tetherflip

/** Global motion state shared by every live-drawn view. */
object Motion {
    @JvmField
    var reduced = false
    /** Freeze animation at a fixed moment. */
    @JvmField
    var frozen = false
}
