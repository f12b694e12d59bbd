/*
 * Plays short game sounds through one lazily built SoundPool. The public constants index four
 * parallel arrays (loaded sample ids, gain, cooldown and last play time), so each array keeps the
 * same order and length of 18. init loads every sample once; play drops calls before init, while
 * disabled, or within an event's cooldown, then adds random pitch and scales volume. release frees
 * the pool so a later init can build it again.
 */
package com.soltazo.tetherflip

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock
import kotlin.random.Random

/**
 * Sound effects via [SoundPool].
 *
 * Every event has its own gain and cooldown.
 */
object Sfx {

    /**
     * Each value is an index into ids, gain, cooldown and last, and its position in init's res
     * list decides which sample it plays.
     */
    const val TAP = 0
    const val FLIP = 1
    const val LAND = 2
    const val LAND_HARD = 3
    const val TETHER = 4
    const val SLING = 5
    const val DUST = 6
    const val NEAR = 7
    const val STAR = 8
    const val BONK = 9
    const val CRASH = 10
    const val THUD = 11
    const val DOCK = 12
    const val SHIMMER = 13
    const val GO = 14
    const val COIN = 15
    const val UNLOCK = 16

    /** Second take on the flip, picked at random in place of [FLIP]. */
    private const val FLIP_B = 17

    /**
     * 17 public events plus the hidden FLIP_B.
     */
    private const val COUNT = 18

    private var pool: SoundPool? = null
    /**
     * SoundPool sample ids, filled by init in the same order as res.
     */
    private val ids = IntArray(COUNT)

    /** Baseline gain per event. */
    private val gain = floatArrayOf(
        0.55f, // TAP
        0.50f, // FLIP
        0.75f, // LAND
        0.80f, // LAND_HARD
        0.80f, // TETHER
        0.55f, // SLING
        0.45f, // DUST
        0.60f, // NEAR
        0.85f, // STAR
        0.80f, // BONK
        0.90f, // CRASH
        0.90f, // THUD
        0.90f, // DOCK
        0.60f, // SHIMMER
        0.60f, // GO
        0.55f, // COIN
        0.80f, // UNLOCK
        0.50f, // FLIP_B
    )

    /** Per-event minimum spacing in milliseconds so rapid-fire triggers don't flood. */
    private val cooldown = longArrayOf(
        40, 60, 70, 70, 80, 80, 35, 90, 60, 120, 200, 200, 300, 300, 200, 40, 200, 60,
    )

    /**
     * Uptime in milliseconds of each event's last accepted play, keyed by the requested id.
     */
    private val last = LongArray(COUNT)

    var enabled = true

    fun init(context: Context) {
        // A second call is a no-op while a pool exists.
        if (pool != null) return
        val sp = SoundPool.Builder()
            .setMaxStreams(10)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()

        val res = intArrayOf(
            R.raw.tap, R.raw.flip, R.raw.land, R.raw.land_hard,
            R.raw.tether, R.raw.sling, R.raw.dust, R.raw.near,
            R.raw.star, R.raw.bonk, R.raw.crash, R.raw.thud,
            R.raw.dock, R.raw.shimmer, R.raw.go, R.raw.coin,
            R.raw.unlock,
            R.raw.flip_b,
        )
        // Samples load asynchronously; a play before loading finishes may stay silent.
        for (i in res.indices) ids[i] = sp.load(context.applicationContext, res[i], 1)
        pool = sp
    }

    /**
     * Play an event.
     *
     * @param volume  multiplier on the event's base gain
     * @param pitch   playback-rate bias
     * @param vary    fraction of random pitch wobble (0.12 = ±12 %)
     */
    fun play(id: Int, volume: Float = 1f, pitch: Float = 1f, vary: Float = 0.10f) {
        val sp = pool ?: return
        if (!enabled) return

        val now = SystemClock.uptimeMillis()
        // Drops the call if this event played too recently, e.g. two CRASH requests 150 ms apart
        // play only the first. The timer is keyed on id, so FLIP_B shares FLIP's cooldown.
        if (now - last[id] < cooldown[id]) return
        last[id] = now

        // A flip plays one of its two takes at random.
        val sample = if (id == FLIP && Random.nextBoolean()) FLIP_B else id
        // Random factor in [1 - vary, 1 + vary): with pitch 1 and vary 0.1 the rate falls between
        // 0.9 and 1.1, then is clamped to SoundPool's 0.5 to 2 range.
        val rate = (pitch * (1f + (Random.nextFloat() * 2f - 1f) * vary)).coerceIn(0.5f, 2f)
        // Gain of the actual sample times the caller's multiplier, capped at 1; BONK at 0.5 gives
        // 0.8 × 0.5 = 0.4.
        val v = (gain[sample] * volume).coerceIn(0f, 1f)
        sp.play(ids[sample], v, v, 1, 0, rate)
    }

    fun release() {
        pool?.release()
        // Clearing the reference lets play return early and lets init build a new pool.
        pool = null
    }
}
