/*
 * Shared size constants for the corridor, pod collision and spike depth.
 */
package com.soltazo.tetherflip.core

const val HALF_W    = 3f      // corridor half-width
const val POD_R     = 0.34f   // pod collision radius
const val SPIKE_H   = 0.48f   // spike depth out from its wall
const val REST      = 5.0f
