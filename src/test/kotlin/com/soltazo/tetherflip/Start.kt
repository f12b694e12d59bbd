/*
 * The game's start under Robolectric, its host here: launches MainActivity (with the debug extras
 * -Droute=2-5 and -Dbot=true when given), lets it run for -Dseconds (default 6) of main-looper
 * time, drawing a frame every 16 ms, and prints what is on screen. Not a test: run it by name (see README).
 */
package com.soltazo.tetherflip

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("route")?.takeIf { it.isNotBlank() }?.let { intent.putExtra("route", it) }
        if (System.getProperty("bot") == "true") intent.putExtra("bot", true)
        // frames come every 16 ms of looper time, so idling stops at the current frame
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val seconds = System.getProperty("seconds")?.toLongOrNull() ?: 6L
        repeat((seconds * 60).toInt()) { frame(controller.get().window.decorView) }
        println("=== Tetherflip on screen after ${seconds}s ===")
        screen(controller.get().window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("-- dialog --"); screen(it.window!!.decorView) }
        ShadowToast.getTextOfLatestToast()?.let { println("-- toast: $it") }
    }
}

/**
 * One 16 ms frame: Robolectric lays views out but never draws them, so the host draws the window
 * onto a bitmap itself, which runs the views' onDraw frame loops.
 */
fun frame(decor: View) {
    ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
    if (decor.width > 0 && decor.height > 0)
        decor.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.width, decor.height, android.graphics.Bitmap.Config.ARGB_8888)))
}

/** Prints the visible views of a tree, one line each, indented by depth. */
fun screen(v: View, depth: Int = 0) {
    if (v.visibility != View.VISIBLE) return
    val what = when (v) {
        is TextView -> "\"${v.text}\""
        else -> v.contentDescription?.let { "[$it]" } ?: ""
    }
    if (what.isNotEmpty() || v !is ViewGroup) println("  ".repeat(depth) + v.javaClass.simpleName + " " + what)
    if (v is ViewGroup) for (i in 0 until v.childCount) screen(v.getChildAt(i), depth + 1)
}
