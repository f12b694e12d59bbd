package com.soltazo.tetherflip

import com.soltazo.tetherflip.core.Cause

/** What happened in a finished run. */
class RunResult(
    val won: Boolean,
    val stars: Int,
    val dust: Int,
    val nears: Int,
    val bestChain: Int,
    val cause: Cause,
    val progress: Float,
    val distance: Int,
    val seconds: Float,
    /** Whether this run was revived. */
    val revived: Boolean,
)
