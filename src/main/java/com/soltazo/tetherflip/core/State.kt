/*
 * Holds the full mutable state of one run: time, position, velocity, wall side, tether, moon
 * timing, counters and end cause. Solver snapshots and restores it through copyFrom, which assigns
 * every field. Any new field must therefore be added there, or branches would leak values into
 * each other.
 */
package com.soltazo.tetherflip.core

class State {
    var t = 0f
    var scroll = 0f
    var x = 0f; var y = 0f; var vx = 0f; var vy = 0f
    var side = Side.LEFT
    var attached = true
    var hold = false
    /**
     * Solver's key stores this as tether + 1 and reads tAngle only when it is at least 0.
     */
    var tether = -1          // -1 when not tethered
    var tAngle = 0f
    var tR = 0f
    var tTarget = 0f
    var tSpeed = 0f
    var tDir = 1f
    var lastMoon = -1
    var lastMoonT = -9f
    var airT = 0f
    var fromFlip = false
    var buffer = -9f
    var presses = 0
    var cause = Cause.NONE
    var finished = false
    var stars = 0
    var dustCount = 0
    var nears = 0
    var starMask = 0

    /**
     * A run counts as over once it has either a cause or the finished flag; either one stops
     * stepping in Solver.
     */
    val alive get() = cause == Cause.NONE && !finished

    /**
     * Copies field by field into an existing instance, so callers can reuse one object without
     * allocating a new one.
     */
    fun copyFrom(o: State) {
        t = o.t; scroll = o.scroll
        x = o.x; y = o.y; vx = o.vx; vy = o.vy
        side = o.side; attached = o.attached; hold = o.hold
        tether = o.tether; tAngle = o.tAngle; tR = o.tR; tTarget = o.tTarget; tSpeed = o.tSpeed; tDir = o.tDir
        lastMoon = o.lastMoon; lastMoonT = o.lastMoonT
        airT = o.airT; fromFlip = o.fromFlip; buffer = o.buffer; presses = o.presses
        cause = o.cause; finished = o.finished; stars = o.stars; dustCount = o.dustCount; nears = o.nears; starMask = o.starMask
    }
}
