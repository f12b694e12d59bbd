/*
 * Lists the chunk kinds the generator switches on, each producing its own obstacle layout.
 */
package com.soltazo.tetherflip.core

/** Chunk kinds. */
enum class Kind {
    RUN, GAP, ZIGZAG, SPIKES, SPIKE_GAP, ROCK, ROCK_SWAY, LASER, VOID_MOON,
    MOON_CHAIN, MOON_SPIKES, ORBIT_ROCK,
    /** Periodic wall spikes on alternating sides. */
    PULSE_CRYSTALS,
    /** Lasers on alternating sides with staggered phases. */
    RELAY_BEAMS
}
