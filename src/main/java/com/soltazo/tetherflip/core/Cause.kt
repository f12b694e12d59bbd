/*
 * Seven cause values, NONE first; their ordinals follow declaration order.
 */
package com.soltazo.tetherflip.core

enum class Cause { NONE, VOID, SPIKES, ROCK, LASER, BEHIND, EDGE }
