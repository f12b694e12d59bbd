/*
 * Keeps at most one looping MediaPlayer for either the menu or the run track. play reuses the
 * existing player when the same track is asked for again, and every public call ends in apply,
 * which sets volume and play or pause from the enabled, paused and ducked flags.
 */
package com.soltazo.tetherflip

import android.content.Context
import android.media.MediaPlayer

/** Looping background tracks for the menu and in-run. */
object Ambience {
    private var player: MediaPlayer? = null
    private var current = 0
    var enabled = true
    private var paused = false      // paused by the app
    private var ducked = false      // silenced while ducked

    fun play(context: Context, run: Boolean) {
        val res = if (run) R.raw.ambient_run else R.raw.ambient_menu
        if (current == res && player != null) { apply(); return }
        stop()
        current = res
        player = try {
            MediaPlayer.create(context.applicationContext, res)?.apply { isLooping = true }
        } catch (_: Exception) { null }
        apply()
    }

    private fun apply() {
        val p = player ?: return
        // The run track plays at 0.55 and the menu track at 0.7; ducking also zeroes both channels
        // besides pausing.
        val v = if (run()) 0.55f else 0.7f
        p.setVolume(if (ducked) 0f else v, if (ducked) 0f else v)
        if (enabled && !paused && !ducked) { if (!p.isPlaying) p.start() }
        else if (p.isPlaying) p.pause()
    }
    private fun run() = current == R.raw.ambient_run

    fun pause() { paused = true; apply() }
    fun resume() { paused = false; apply() }
    fun duck(on: Boolean) { ducked = on; apply() }
    /**
     * Call this after changing enabled, because setting that field alone does not start or pause
     * playback.
     */
    fun refresh() = apply()

    fun stop() {
        player?.release()
        player = null
        // Resetting current to 0 makes the next play build a fresh player, even for the same
        // track.
        current = 0
    }
}
