/*
 * Runs every screen of the game from one activity by stacking a sky backdrop, the play view and an
 * overlay layer in one frame. Each menu method rebuilds the overlay through swap, which also
 * records the screen name that back and pause handling branch on. Route play and Long Haul both
 * end in playHud, and the play view reports back through the Host callbacks, where onRunEnd
 * updates the save and lays the result card over the play view. Progress and settings live in the
 * save object, and the ads object is told about every surface a screen shows. Levels are parsed
 * lazily from a bundled text asset in blocks of twelve per sector.
 */
package com.soltazo.tetherflip

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.soltazo.tetherflip.core.Campaign
import com.soltazo.tetherflip.core.Cause
import com.soltazo.tetherflip.core.Coach
import com.soltazo.tetherflip.core.Codec
import com.soltazo.tetherflip.core.Level
import com.soltazo.tetherflip.core.Moon
import com.soltazo.tetherflip.core.Pickup
import com.soltazo.tetherflip.core.Side
import com.soltazo.tetherflip.core.Span
import com.soltazo.tetherflip.core.Spike

/**
 * Serves as the PlayView host for the main play view, so that view reads stats from here and calls
 * onRunEnd when a run finishes.
 */
class MainActivity : Activity(), PlayView.Host {
    private lateinit var root: FrameLayout
    private lateinit var sky: SkyView
    private lateinit var play: PlayView
    /**
     * Overlay that holds whatever screen is on top. Its padding follows the system insets, so menu
     * content stays clear of the bars.
     */
    private lateinit var layer: FrameLayout
    private lateinit var save: Save
    private lateinit var ads: Ads

    /**
     * Latest system inset sizes in pixels, captured by the insets listener and copied into the
     * play view and the overlay padding.
     */
    private var top = 0
    private var bottom = 0
    /**
     * Sector and route index of the run in progress. Null means Long Haul, which restart, onRunEnd
     * and showResult all test for.
     */
    private var current: Pair<Int, Int>? = null
    /**
     * Long Haul best as it stood before the latest haul was added, so showResult can tell whether
     * the run beat it. It stays 0 until the first haul ends.
     */
    private var prevBest = 0
    /**
     * Name of the top screen, set by swap, showPause, resumePlay, showResult and the revive path.
     * onBackPressed and onPause branch on it.
     */
    private var screen = ""
    /**
     * Parsed once, on first access, from the whole asset text. Nothing reads it before a route
     * starts.
     */
    private val levels: List<Level> by lazy {
        Codec.read(assets.open("campaign.txt").bufferedReader().use { it.readText() })
    }
    /**
     * Levels sit in blocks of twelve per sector, so route(1, 3) reads levels[15]. An index past
     * the end of the list throws.
     */
    private fun route(s: Int, i: Int) = levels[s * Campaign.PER_SECTOR + i]

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The save object must exist before applySettings, because the audio, haptic and motion
        // flags are read from it.
        save = Save(this)
        applySettings()
        Sfx.init(this)
        // These flags let content draw behind the status and navigation bars. The insets listener
        // below then decides which views get padded.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        root = FrameLayout(this)
        sky = SkyView(this)
        play = PlayView(this, this)
        play.visibility = View.GONE
        layer = FrameLayout(this)
        // Add order is z-order: sky at the bottom, the play view above it, and the overlay on top
        // so HUD, menus and result cards cover the game.
        root.addView(sky, FrameLayout.LayoutParams(-1, -1))
        root.addView(play, FrameLayout.LayoutParams(-1, -1))
        root.addView(layer, FrameLayout.LayoutParams(-1, -1))
        // The play view only receives the inset values and still draws full-bleed. Only the
        // overlay is padded.
        root.setOnApplyWindowInsetsListener { _, ins ->
            top = ins.systemWindowInsetTop
            bottom = ins.systemWindowInsetBottom
            play.topInset = top.toFloat()
            play.bottomInset = bottom.toFloat()
            layer.setPadding(0, top, 0, bottom)
            // Returns the insets unchanged rather than consuming them.
            ins
        }
        setContentView(root)

        ads = Ads(this)
        // Passes the full-screen state of the ads straight to Ambience.duck each time it changes.
        ads.onFullScreen = { open -> Ambience.duck(open) }
        showTitle()

        // Debug-only shortcut that skips the menus: a "route" extra such as "2-5" is 1-based and
        // becomes sector 1, route 4. The "bot" extra switches on autopilot. A malformed value
        // throws while parsing. Because showTitle has already run, playRoute simply replaces the
        // title screen.
        if (BuildConfig.DEBUG) {
            val r = intent.getStringExtra("route")
            if (r != null) {
                val p = r.split("-")
                play.autopilot = intent.getBooleanExtra("bot", false)
                playRoute(p[0].toInt() - 1, p[1].toInt() - 1, false)
            }
        }
    }

    /**
     * Copies the saved toggles into the global audio, haptic and motion flags and refreshes
     * ambience. It runs at startup and again after every settings toggle, so changes take effect
     * at once.
     */
    private fun applySettings() {
        Sfx.enabled = save.sound; Ambience.enabled = save.ambience
        Feel.haptics = save.haptics; Motion.reduced = save.reduceMotion
        Ambience.refresh()
    }

    override fun stats(): Save = save

    override fun onResume() { super.onResume(); Ambience.resume(); ads.resume() }
    /**
     * Leaving the app mid-run opens the pause menu, so the run is waiting paused on return. This
     * only happens when the play view allows pausing and is not already paused.
     */
    override fun onPause() {
        super.onPause(); Ambience.pause(); ads.pause()
        if (screen == "play" && play.canPause && !play.paused) showPause()
    }

    override fun onDestroy() {
        ads.destroy(); play.release(); Ambience.stop(); super.onDestroy()
    }

    /**
     * Back on the play screen only pauses, and does nothing if the play view refuses pausing. Back
     * on the pause menu resumes, and on a result card goes home. Only title and home fall through
     * to the default handling. Every other menu returns home.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when (screen) {
            "play" -> if (play.canPause && !play.paused) showPause()
            "pause" -> resumePlay()
            "result" -> showHome()
            "home", "title" -> super.onBackPressed()
            else -> showHome()
        }
    }

    /**
     * Replaces everything in the overlay, including any pause or result shade, with the new
     * screen. It records its name first. ambienceRun selects the in-run ambience, and adsRoot is
     * handed to ads.surface along with the screen name.
     */
    private fun swap(name: String, content: View, ambienceRun: Boolean = false, adsRoot: LinearLayout? = null) {
        screen = name
        layer.removeAllViews()
        layer.addView(content, FrameLayout.LayoutParams(-1, -1))
        Ambience.play(this, ambienceRun)
        ads.surface(name, adsRoot)
    }

    /**
     * Backdrop for menu screens. It stops and hides the play view and redraws the sky with the
     * chosen sector and the equipped skin. By default it uses the sector of the next route.
     */
    private fun menuSky(c: Sector = Sectors.of(save.nextRoute().first), hero: Boolean = true, heroY: Float = 0.3f) {
        play.visibility = View.GONE
        play.stop()
        sky.visibility = View.VISIBLE
        sky.sector = c
        sky.skin = Skins.all[save.skin]
        sky.hero = hero
        sky.heroY = heroY
        // beat is reset to 1, the value the title's wake animation ends on. Menus other than the
        // title show the sky at that resting state.
        sky.beat = 1f
        sky.invalidate()
    }

    private fun header(text: String, back: () -> Unit = { showHome() }): LinearLayout {
        val bar = horizontal(this)
        bar.setPadding(dp(16), dp(10), dp(16), dp(6))
        bar.addView(roundButton("back", "Back") { back() }, LinearLayout.LayoutParams(dp(54), dp(54)))
        bar.space(14)
        bar.addView(title(text, 30f), LinearLayout.LayoutParams(0, -2, 1f))
        return bar
    }

    private fun scroll(content: View): ScrollView = ScrollView(this).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        addView(content)
    }

    // Counts a number up from zero, optionally ticking a sound as it climbs
    private fun countUp(tv: TextView, to: Int, suffix: String = "", delay: Long = 0L, sound: Boolean = false) {
        // With reduced motion, or a target of zero or less, the final text is set directly and no
        // animator runs.
        if (!reduceMotion() && to > 0) {
            tv.text = "0$suffix"
            val animator = ValueAnimator.ofInt(0, to)
            // Duration is min(900, to × 8) + 500 ms. A target of 50 gives 400 + 500 = 900 ms, and
            // anything from 113 upward caps at 1400 ms.
            animator.duration = minOf(900, to * 8) + 500L
            animator.startDelay = delay
            animator.interpolator = DecelerateInterpolator()
            var lastV = 0
            animator.addUpdateListener {
                val v = it.animatedValue as Int
                tv.text = "$v$suffix"
                // A tick plays each time the value has climbed at least to / 12 (at least 1) since
                // the last tick, so about twelve ticks. For 600 that is one every 50. Pitch rises
                // from 1.0 toward 1.4 as v approaches to.
                if (sound && v - lastV >= maxOf(1, to / 12)) {
                    lastV = v
                    Sfx.play(Sfx.COIN, 0.35f, v.toFloat() / to * 0.4f + 1f, 0f)
                }
            }
            animator.start()
            return
        }
        tv.text = "$to$suffix"
    }

    // =====================================================================
    //  Title
    // =====================================================================

    private fun showTitle() {
        // The title always shows the first sector's sky, with the hero a little lower than on
        // other screens.
        menuSky(Sectors.of(0), true, 0.36f)
        val col = vertical(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            // Weighted spacer that pushes the logo and prompt toward the bottom of the screen.
            addView(View(this@MainActivity), LinearLayout.LayoutParams(1, 0, 1f))
        }
        val logo = TitleView(this).apply { delay = 0.9f }
        col.addView(logo, LinearLayout.LayoutParams(-1, dp(96)))
        val tag = kicker("A gravity courier", Pal.textSoft).apply {
            gravity = Gravity.CENTER; alpha = 0f
        }
        col.addView(tag, LinearLayout.LayoutParams(-1, -2))
        col.space(54)
        val pressAny = title("Tap to begin", 22f, Pal.text).apply {
            gravity = Gravity.CENTER; alpha = 0f
        }
        col.addView(pressAny, LinearLayout.LayoutParams(-1, -2))
        col.space(70)
        swap("title", col)
        // With reduced motion everything appears at once. Otherwise the sky wakes over 1100 ms,
        // and the tagline and prompt fade in at 1800 and 2200 ms.
        if (reduceMotion()) {
            sky.beat = 1f; tag.alpha = 1f; pressAny.alpha = 1f
        } else {
            sky.beat = 0f
            val wake = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1100; interpolator = DecelerateInterpolator(1.6f)
                addUpdateListener { sky.beat = it.animatedValue as Float }
            }
            wake.start()
            // This sound is delayed 950 ms so it lands near the end of the 1100 ms wake animation.
            root.postDelayed({ Sfx.play(Sfx.TETHER, 0.8f) }, 950)
            Sfx.play(Sfx.GO, 0.7f, 0.9f, 0f)
            tag.animate().alpha(1f).setStartDelay(1800).setDuration(500).start()
            pressAny.animate().alpha(1f).setStartDelay(2200).setDuration(400)
                .withEndAction { pulse(pressAny) }.start()
        }
        // The whole column is the tap target. On first run the flag is cleared before jumping
        // straight into route 1-1, so later launches go to home.
        col.setOnClickListener {
            Feel.tap(col)
            if (save.firstRun) { save.firstRun = false; playRoute(0, 0, false) } else showHome()
        }
    }

    /**
     * Loops by rescheduling itself at the end of each 1040 ms grow-and-shrink cycle. The loop ends
     * when a cycle starts with reduced motion on or the view already detached, for example after
     * swap removed it.
     */
    private fun pulse(v: View) {
        if (reduceMotion() || !v.isAttachedToWindow) return
        v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(520).withEndAction {
            v.animate().scaleX(1f).scaleY(1f).setDuration(520).withEndAction { pulse(v) }.start()
        }.start()
    }

    // =====================================================================
    //  Home
    // =====================================================================

    private fun showHome() {
        // next holds the sector and route index to offer. It drives both the sky and the PLAY
        // button.
        val next = save.nextRoute()
        menuSky(Sectors.of(next.first), true, 0.33f)
        val col = vertical(this)
        col.setPadding(dp(18), dp(8), dp(18), dp(8))
        val bar = horizontal(this).apply {
            addView(chip("dust", Pal.mint, "${save.dust}").first)
            spring()
            addView(roundButton("help", "How to play") { showHowTo() },
                LinearLayout.LayoutParams(dp(52), dp(52)))
            space(10)
            addView(roundButton("gear", "Settings") { showSettings() },
                LinearLayout.LayoutParams(dp(52), dp(52)))
        }
        col.addView(bar, LinearLayout.LayoutParams(-1, -2))
        col.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))
        col.addView(TitleView(this), LinearLayout.LayoutParams(-1, dp(78)))
        val s = Sectors.of(next.first)
        val done = save.deliveredCount()
        // 36 is the three sectors of twelve routes.
        col.addView(kicker(if (done >= 36) "Every route delivered" else "Next route  ·  ${s.name}", s.accent)
            .apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2))
        col.space(14)
        // Route numbers are stored 0-based and shown 1-based, so (0, 4) reads "PLAY 1-5".
        val playBtn = action("PLAY  ${next.first + 1}-${next.second + 1}", true, "play") {
            playRoute(next.first, next.second, false)
        }
        col.addView(playBtn, LinearLayout.LayoutParams(-1, dp(76)))
        col.space(14)
        val dock = horizontal(this)
        val tiles = listOf(
            tile("routes", "ROUTES") { showRoutes(next.first) },
            tile("loop", "LONG HAUL", 0xFF5A7A2A.toInt(), 0xFF334A14.toInt()) { playEndless() },
            tile("pod", "HANGAR") { showHangar() },
            tile("chart", "LOGBOOK") { showLogbook() }
        )
        tiles.forEachIndexed { i, b ->
            if (i > 0) dock.space(9)
            dock.addView(b, LinearLayout.LayoutParams(0, dp(88), 1f))
        }
        // point at Long Haul until it has been tried
        if (save.haulHistory().isEmpty() && done >= 3) tiles[1].setBadge("!")
        col.addView(dock, LinearLayout.LayoutParams(-1, -2))
        col.space(8)
        // The home column is passed as the ads root, as the settings screen does too.
        swap("home", col, adsRoot = col)
        revealChildren(col)
        pulse(playBtn)
    }

    // =====================================================================
    //  Routes
    // =====================================================================

    private fun showRoutes(sector: Int) {
        // The sky is drawn without the hero here, as on the other list-style screens.
        menuSky(Sectors.of(sector), false)
        val col = vertical(this)
        col.addView(header("ROUTES"))

        val tabs = horizontal(this).apply {
            setPadding(dp(16), dp(4), dp(16), dp(4))
            // One tab per sector. A locked tab shows only its number and a lock glyph, and tapping
            // it explains the unlock rule instead of switching.
            for (s in 0..2) {
                val c = Sectors.of(s)
                val unlocked = save.sectorUnlocked(s)
                val selected = s == sector
                val b = candy(
                    if (unlocked) c.name.uppercase() else "${s + 1}",
                    if (selected) c.accent else Pal.panelLight,
                    if (selected) Pal.mix(c.accent, Pal.ink, 0.45f) else Pal.panelDark,
                    if (selected) Pal.textInk else Pal.text,
                    if (unlocked) null else "lock"
                ) {
                    if (unlocked) showRoutes(s) else Toast.makeText(this@MainActivity,
                        "Sector ${s + 1} opens when you deliver route $s-12 or earn 24 stars in ${Sectors.of(s - 1).name}.",
                        Toast.LENGTH_LONG).show()
                }
                // A zero shadow layer removes the text shadow the candy button otherwise draws.
                b.textSize = 12.5f; b.minHeight = dp(50); b.maxLines = 1; b.setShadowLayer(0f, 0f, 0f, 0)
                if (s > 0) space(8)
                addView(b, LinearLayout.LayoutParams(0, dp(52), 1f))
            }
        }
        col.addView(tabs)

        val info = horizontal(this).apply {
            setPadding(dp(22), dp(10), dp(22), 0)
            addView(kicker(Sectors.of(sector).name, Sectors.of(sector).accent))
            spring()
            addView(GlyphView(this@MainActivity, "star", Pal.gold),
                LinearLayout.LayoutParams(dp(20), dp(20)))
            space(6)
            // 36 is the star ceiling for one sector: twelve routes of three stars each.
            addView(title("${save.sectorStars(sector)} / 36", 18f))
        }
        col.addView(info)
        col.addView(label(when (sector) {
            0 -> "Flip between walls, mind the gaps and crystals."
            1 -> "Moons appear. Hold in their ring to tether, let go to sling."
            else -> "Drifting rocks and blinking beams. Everything together."
        }, 14f, Pal.textSoft).apply { setPadding(dp(22), dp(4), dp(22), 0) })

        // The map reports a route index within the shown sector, which starts that route normally.
        col.addView(RouteMapView(this, save, sector) { playRoute(sector, it, false) },
            LinearLayout.LayoutParams(-1, 0, 1f))
        swap("routes", col)
        revealChildren(col)
    }

    // =====================================================================
    //  Play
    // =====================================================================

    private fun playRoute(s: Int, i: Int, quick: Boolean) {
        // current is set before the run starts, so onRunEnd and restart refer to this route.
        current = s to i
        sky.visibility = View.GONE
        play.visibility = View.VISIBLE
        // Clears any pause left over from a run abandoned through the pause menu.
        play.paused = false
        play.startRoute(route(s, i), quick)
        playHud()
    }

    private fun playEndless() {
        current = null
        sky.visibility = View.GONE
        play.visibility = View.VISIBLE
        play.paused = false
        // Each Long Haul gets a fresh seed from the nanosecond clock.
        play.startEndless(System.nanoTime())
        playHud()
    }

    /**
     * Places only a pause button over the game. Swapping to "play" with ambienceRun true switches
     * to the in-run ambience.
     */
    private fun playHud() {
        val hud = FrameLayout(this)
        val btn = roundButton("pause", "Pause") { if (play.canPause) showPause() }
        val lp = FrameLayout.LayoutParams(dp(52), dp(52), Gravity.TOP or Gravity.START)
        lp.setMargins(dp(14), dp(10), 0, 0)
        hud.addView(btn, lp)
        swap("play", hud, true)
        hud.isClickable = false; hud.isFocusable = false
        layer.isClickable = false            // touches fall THROUGH the HUD to the play view
    }

    private fun showPause() {
        // The pause menu is stacked on the HUD rather than swapped in, so the play view and HUD
        // stay beneath. Only the screen name changes.
        play.paused = true; screen = "pause"
        val shade = FrameLayout(this).apply {
            setBackgroundColor(Pal.alpha(Pal.spaceBottom, 0.82f))
            // A clickable shade absorbs touches so they never reach the paused game.
            isClickable = true
        }
        val card = card().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(22), dp(22), dp(22), dp(26))
            addView(title("PAUSED", 36f, Pal.amber).apply { gravity = Gravity.CENTER })
            space(6)
            addView(kicker(current?.let { "Route ${it.first + 1}-${it.second + 1}" } ?: "Long Haul")
                .apply { gravity = Gravity.CENTER })
            space(18)
            addView(action("RESUME", true, "play") { resumePlay() }, LinearLayout.LayoutParams(-1, dp(70)))
            space(10)
            // The shade is removed before restarting with quick set to true. The restarted run
            // then rebuilds the HUD through swap.
            addView(action("RESTART", glyph = "retry") { layer.removeView(shade); restart(true) },
                LinearLayout.LayoutParams(-1, -2))
            space(10)
            // The pause flag is cleared here because showHome hides and stops the play view while
            // leaving it as it is.
            addView(action("HOME", glyph = "home") { play.paused = false; showHome() },
                LinearLayout.LayoutParams(-1, -2))
        }
        shade.addView(card, FrameLayout.LayoutParams(dp(300), -2, Gravity.CENTER))
        // This tag is how resumePlay finds the shade again.
        shade.tag = "pause"
        layer.addView(shade, FrameLayout.LayoutParams(-1, -1))
        reveal(card, 0, 18f)
    }

    private fun resumePlay() {
        // Walks the children backwards so removing one does not shift the indices still to be
        // visited.
        for (j in layer.childCount - 1 downTo 0) if (layer.getChildAt(j).tag == "pause") layer.removeViewAt(j)
        screen = "play"; play.paused = false
    }

    private fun restart(quick: Boolean) {
        // With no route in progress the restart is a new Long Haul with a new seed.
        current?.let { playRoute(it.first, it.second, quick) } ?: playEndless()
    }

    // =====================================================================
    //  PlayView.Host
    // =====================================================================

    private var lastResult: RunResult? = null

    /**
     * Records totals and the run's best chain, and on a loss the cause. Stardust is added in every
     * case.
     */
    override fun onRunEnd(result: RunResult) {
        lastResult = result
        save.runs += 1
        save.bestChain = result.bestChain
        if (!result.won) save.addCause(result.cause)
        save.addDust(result.dust)
        // Only route wins store stars and count as a completed ad event. A lost route stores
        // nothing route-specific.
        current?.let { (s, i) ->
            if (result.won) {
                save.record(save.id(s, i), result.stars)
                ads.completed()
            }
        }
        // prevBest is read before addHaul, so a haul of 500 over an old best of 420 leaves
        // prevBest at 420 and shows NEW BEST.
        if (current == null) { prevBest = save.bestHaul; save.addHaul(result.distance); ads.completed() }
        showResult(result)
    }

    /**
     * The main play view runs no tutorial, so this callback has nothing to do.
     */
    override fun onSandboxDone() {}

    private fun showResult(r: RunResult) {
        // Copying current into a local lets the branches below use it as non-null after their
        // checks.
        val cur = current
        // Told before the card is built, so the Second Wind availability callback it registers
        // is kept rather than cleared by the screen change.
        ads.surface("result", null)
        val shade = FrameLayout(this).apply { setBackgroundColor(Pal.alpha(Pal.spaceBottom, 0.90f)) }
        val card = card().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(22), dp(22), dp(22), dp(26))
            val sx = cur?.let { Sectors.of(it.first) } ?: Sectors.endless
            addView(kicker(if (cur != null) "Route ${cur.first + 1}-${cur.second + 1}  ·  ${sx.name}" else "Long Haul",
                sx.accent).apply { gravity = Gravity.CENTER })
            space(6)
            // A new best only counts for Long Haul and only when an earlier best exists, so the
            // very first haul shows HAUL OVER.
            val isBest = cur == null && prevBest > 0 && r.distance > prevBest
            val head = when {
                cur == null -> if (isBest) "NEW BEST!" else "HAUL OVER"
                r.won -> "DELIVERED!"
                else -> "UNDELIVERED"
            }
            val headline = title(head, 40f, if (r.won || isBest) Pal.amber else Pal.text)
                .apply { gravity = Gravity.CENTER }
            addView(headline, LinearLayout.LayoutParams(-1, -2))
            stamp(headline)
            space(6)

            // Three layouts: stars for a won route, a counting distance for Long Haul, and a
            // progress chart with the cause and a tip for a lost route.
            if (cur != null && r.won) {
                addView(StarRow(this@MainActivity, r.stars), LinearLayout.LayoutParams(-1, dp(84)))
                addView(label(when (r.stars) {
                    3 -> "Full set. Clean delivery."
                    2 -> "Two comet stars aboard. One got away."
                    1 -> "Delivered. Two stars are still out there."
                    else -> "Delivered. The stars sit on the bolder line."
                }, 15f, Pal.textSoft).apply { gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(-1, -2))
            } else if (cur == null) {
                val big = title("0 m", 58f, Pal.text).apply { gravity = Gravity.CENTER }
                addView(big, LinearLayout.LayoutParams(-1, -2))
                countUp(big, r.distance, " m", delay = 250, sound = true)
                // The larger of the stored best and this run is shown, so the line reads correctly
                // whether or not addHaul has already raised the best.
                addView(label("Best ${maxOf(save.bestHaul, r.distance)} m.  ${causeLine(r.cause)}",
                    15f, Pal.textSoft).apply { gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(-1, -2))
            } else {
                // Progress is a fraction and is scaled to a percent, so 0.62 draws as 62 of 100.
                addView(ChartView(this@MainActivity, ChartView.RING, floatArrayOf(r.progress * 100f),
                    colors = intArrayOf(sx.accent), max = 100f, caption = "% of the route"),
                    LinearLayout.LayoutParams(-1, dp(130)))
                addView(title(causeLine(r.cause), 19f, Pal.text)
                    .apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2))
                space(4)
                addView(label(causeTip(r.cause), 14.5f, Pal.textSoft)
                    .apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2))
            }

            space(14)
            val stats = horizontal(this@MainActivity)
            // Each box gets an icon, a counting number and a caption. Spacing is added only before
            // the second and later boxes.
            fun statBox(glyph: String, color: Int, v: Int, label: String, suffix: String = "") {
                val b = vertical(this@MainActivity).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    background = PanelDrawable(this@MainActivity, Pal.panelDark, Pal.ink, 16f, false)
                    setPadding(dp(6), dp(8), dp(6), dp(12))
                }
                val iconRow = horizontal(this@MainActivity).apply {
                    gravity = Gravity.CENTER
                    addView(GlyphView(this@MainActivity, glyph, color),
                        LinearLayout.LayoutParams(dp(18), dp(18)))
                    space(5)
                }
                val num = title("0", 22f)
                iconRow.addView(num)
                b.addView(iconRow)
                b.addView(kicker(label).apply { textSize = 10.5f; gravity = Gravity.CENTER })
                if (stats.childCount > 0) stats.space(8)
                stats.addView(b, LinearLayout.LayoutParams(0, -2, 1f))
                countUp(num, v, suffix, 450)
            }
            statBox("dust", Pal.mint, r.dust, "Stardust")
            statBox("star", Pal.crystalLight, r.nears, "Close calls")
            statBox("loop", Pal.gold, r.bestChain, "Best chain")
            addView(stats, LinearLayout.LayoutParams(-1, -2))
            space(16)

            // Route 3-12, indices (2, 11), is the last, so winning it offers PLAY AGAIN instead of
            // NEXT ROUTE.
            val hasNext = cur != null && r.won && !(cur.first == 2 && cur.second == 11)
            if (hasNext) {
                // Moves to the next route, or wraps to the first route of the next sector, so (0,
                // 11) leads to (1, 0).
                val (n, m) = if (cur!!.second + 1 < Campaign.PER_SECTOR) cur.first to cur.second + 1 else cur.first + 1 to 0
                // The navigation is passed to ads.interstitialThen as a callback rather than run
                // directly.
                addView(action("NEXT ROUTE", true, "next") { ads.interstitialThen { playRoute(n, m, false) } },
                    LinearLayout.LayoutParams(-1, dp(72)))
            } else {
                addView(action(if (r.won) "PLAY AGAIN" else "RETRY", true, "retry") {
                    ads.interstitialThen { restart(true) }
                }, LinearLayout.LayoutParams(-1, dp(72)))
            }
            // Second wind is offered only on a loss and only once per run, since the result
            // carries whether the run was already revived.
            if (!r.won && !r.revived) {
                space(10)
                val revive = candy("SECOND WIND", Pal.mint, Pal.mintDark, Pal.textInk,
                    "film") {
                        ads.reward({
                            // Removes just the result shade and sets the screen back to "play"
                            // without swap, so the existing HUD and run carry on where they
                            // stopped, with the in-run ambience back.
                            for (i in layer.childCount - 1 downTo 0) if (layer.getChildAt(i).tag == "result") layer.removeViewAt(i)
                            screen = "play"; ads.surface("play", null)
                            Ambience.play(this@MainActivity, true)
                            play.revive()
                        }, {
                            Toast.makeText(this@MainActivity, "No video right now. Try again in a moment.",
                                Toast.LENGTH_SHORT).show()
                        })
                    }
                // The button starts hidden, and the availability callback below shows or hides it.
                revive.textSize = 17f; revive.setShadowLayer(0f, 0f, 0f, 0); revive.visibility = View.GONE
                revive.contentDescription = "Second wind: watch a video to continue this run"
                addView(revive, LinearLayout.LayoutParams(-1, -2))
                // only offered while a rewarded video is available
                ads.rewardAvailability { ready -> revive.visibility = if (ready) View.VISIBLE else View.GONE }
            }
            space(10)
            val row = horizontal(this@MainActivity)
            // A secondary RETRY is added only when the main button is not already a retry, that is
            // after a win.
            if (hasNext || r.won) {
                row.addView(action("RETRY", glyph = "retry") { ads.interstitialThen { restart(true) } },
                    LinearLayout.LayoutParams(0, -2, 1f))
                row.space(10)
            }
            row.addView(action("HOME", glyph = "home") { ads.interstitialThen { showHome() } },
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(row, LinearLayout.LayoutParams(-1, -2))
        }

        // The card scrolls so it fits short screens. Its width is the screen minus 28 dp, capped
        // at 420 dp, so a 360 dp screen gets 332 dp.
        val sc = scroll(card).apply { isFillViewport = false }
        shade.addView(sc, FrameLayout.LayoutParams(minOf(resources.displayMetrics.widthPixels - dp(28), dp(420)), -2, Gravity.CENTER))
        shade.tag = "result"
        shade.isClickable = true
        // The result is stacked rather than swapped in, so the ended run stays visible behind the
        // shade.
        screen = "result"
        layer.addView(shade, FrameLayout.LayoutParams(-1, -1))
        revealChildren(card)
        // Switches from the in-run ambience back to the menu ambience.
        Ambience.play(this, false)
    }

    /**
     * The view starts 2.4 times larger and invisible, then overshoots into place over 380 ms, with
     * a light haptic when it settles.
     */
    private fun stamp(v: View) {
        if (reduceMotion()) return
        v.scaleX = 2.4f; v.scaleY = 2.4f; v.alpha = 0f
        v.animate().scaleX(1f).scaleY(1f).alpha(1f).setStartDelay(120).setDuration(380)
            .setInterpolator(OvershootInterpolator(2.2f))
            .withEndAction { Feel.light(v) }.start()
    }

    private fun causeLine(c: Cause) = when (c) {
        Cause.VOID -> "Drifted off into open space."
        Cause.SPIKES -> "Grazed the crystals."
        Cause.ROCK -> "Clipped a floating rock."
        Cause.LASER -> "Caught a live beam."
        Cause.BEHIND -> "Fell behind the convoy."
        Cause.EDGE -> "Hit a wall edge."
        Cause.NONE -> "Run complete."
    }

    private fun causeTip(c: Cause) = when (c) {
        Cause.VOID -> "Flip before your wall ends. Ahead of a full gap, look for a moon."
        Cause.SPIKES -> "Run on the clear wall and flip a beat early."
        Cause.ROCK -> "Cross before or after a rock, never through it."
        Cause.LASER -> "Watch the dashed flicker: the beam is about to light."
        Cause.BEHIND -> "Keep swings short. Let go near the top of the arc."
        Cause.EDGE -> "Flip a little sooner so you land on the wall, not its end."
        // No cause means nothing went wrong, so there is no tip to show.
        Cause.NONE -> ""
    }

    // =====================================================================
    //  Hangar
    // =====================================================================

    private fun showHangar() {
        menuSky(Sectors.of(save.nextRoute().first), false)
        val col = vertical(this)
        col.addView(header("HANGAR"))
        // sel is the pod being looked at. It only becomes the equipped skin when the action button
        // confirms it.
        var sel = save.skin
        val preview = PodPreview(this, Skins.all[sel], false, true)
        col.addView(preview, LinearLayout.LayoutParams(-1, dp(190)))
        val nameLabel = title(Skins.all[sel].name, 28f, Pal.amber).apply { gravity = Gravity.CENTER }
        col.addView(nameLabel, LinearLayout.LayoutParams(-1, -2))
        val (dustChip, dustValue) = chip("dust", Pal.mint, "${save.dust}")
        val chipWrap = FrameLayout(this).apply { addView(dustChip, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)) }
        col.addView(chipWrap, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

        val grid = GridLayout(this).apply {
            columnCount = 3; setPadding(dp(14), dp(10), dp(14), dp(6))
        }
        val cells = mutableListOf<PodPreview>()
        // Created before refresh so the closure can capture it. Its real click handler is attached
        // further down.
        val action = action("", true) {}

        // Rereads the save on every call, so after a purchase or equip the preview, stardust
        // count, grid locks, selection and button label all agree.
        fun refresh() {
            val s = Skins.all[sel]
            preview.skin = s; preview.locked = false
            nameLabel.text = s.name
            dustValue.text = "${save.dust}"
            cells.forEachIndexed { i, pp -> pp.locked = !save.owns(i); pp.picked = i == sel; pp.invalidate() }
            action.isEnabled = true
            action.text = when {
                save.skin == sel -> "IN USE"
                save.owns(sel) -> "FLY THIS POD"
                else -> "BUY  ${s.price}"
            }
            action.setGlyph(if (save.owns(sel)) "pod" else "dust")
            // The equipped pod disables the button, an owned one enables it, and an unowned one is
            // enabled only when the stardust covers its price.
            action.isEnabled = when {
                save.skin == sel -> false
                save.owns(sel) -> true
                else -> save.dust >= s.price
            }
            action.invalidate()
        }

        Skins.all.forEachIndexed { i, skin ->
            val pp = PodPreview(this, skin, !save.owns(i), false).apply {
                background = PanelDrawable(this@MainActivity, Pal.panel, Pal.panelDark, 18f)
                isClickable = true
                contentDescription = skin.name
                setOnClickListener { Feel.tap(this); sel = i; refresh() }
            }
            cells.add(pp)
            // Skins fill three columns in order, so skin 4 sits at row 1, column 1. Zero width
            // with weight 1 splits each row evenly.
            grid.addView(pp, GridLayout.LayoutParams(GridLayout.spec(i / 3), GridLayout.spec(i % 3, 1f)).apply {
                width = 0; height = dp(104); setMargins(dp(5), dp(5), dp(5), dp(5))
            })
        }
        col.addView(grid, LinearLayout.LayoutParams(-1, -2))
        col.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))

        // An owned pod is equipped, an unowned one is bought if save.buy succeeds, and otherwise
        // the shortfall is shown. A price of 300 with 120 dust asks for 180 more.
        action.setOnClickListener {
            val skin = Skins.all[sel]
            when {
                save.owns(sel) -> { Feel.tap(it); save.skin = sel; Sfx.play(Sfx.TETHER, 0.7f) }
                save.buy(sel) -> {
                    Sfx.play(Sfx.COIN); Sfx.play(Sfx.UNLOCK, 0.9f)
                    Feel.confirm(it)
                    save.skin = sel; stamp(nameLabel)
                }
                else -> {
                    Sfx.play(Sfx.BONK, 0.5f)
                    Toast.makeText(this, "Need ${skin.price - save.dust} more stardust.", Toast.LENGTH_SHORT).show()
                }
            }
            refresh()
        }
        col.addView(action, LinearLayout.LayoutParams(-1, dp(72)).apply { setMargins(dp(18), 0, dp(18), dp(18)) })
        // The first refresh sets the button label and lock states before the screen is shown.
        refresh()
        swap("hangar", col)
        revealChildren(col)
    }

    // =====================================================================
    //  Logbook
    // =====================================================================

    private fun showLogbook() {
        menuSky(Sectors.of(save.nextRoute().first), false)
        val outer = vertical(this).apply { addView(header("LOGBOOK")) }
        val col = vertical(this).apply { setPadding(dp(16), dp(4), dp(16), dp(24)) }

        // overview rings
        val rings = horizontal(this)
        val r1 = card().apply {
            // The rings are out of 36 routes and 108 stars, which is three stars on each route.
            addView(ChartView(this@MainActivity, ChartView.RING, floatArrayOf(save.deliveredCount().toFloat()),
                colors = intArrayOf(Pal.amber), max = 36f, caption = "Routes delivered"),
                LinearLayout.LayoutParams(-1, dp(150)))
        }
        val r2 = card().apply {
            addView(ChartView(this@MainActivity, ChartView.RING, floatArrayOf(save.totalStars().toFloat()),
                colors = intArrayOf(Pal.gold), max = 108f, caption = "Comet stars"),
                LinearLayout.LayoutParams(-1, dp(150)))
        }
        rings.addView(r1, LinearLayout.LayoutParams(0, -2, 1f))
        rings.space(10)
        rings.addView(r2, LinearLayout.LayoutParams(0, -2, 1f))
        col.addView(rings)
        col.space(12)

        col.addView(card().apply {
            addView(kicker("Stars by sector"))
            addView(ChartView(this@MainActivity, ChartView.BARS,
                FloatArray(3) { save.sectorStars(it).toFloat() },
                Sectors.all.map { it.name }.toTypedArray(),
                Sectors.all.map { it.accent }.toIntArray(), 36f),
                LinearLayout.LayoutParams(-1, dp(150)))
        })
        col.space(12)

        // Long Haul history
        col.addView(card().apply {
            val hist = save.haulHistory()
            addView(horizontal(context).apply {
                addView(kicker("Long Haul runs"))
                spring()
                addView(title("Best ${save.bestHaul} m", 18f, Pal.gold))
            })
            // With no hauls yet, a prompt takes the place of the chart.
            if (hist.isEmpty()) addView(label("No hauls yet. Tap Long Haul on the home screen and see how far you can carry it.",
                14f, Pal.textSoft).apply { setPadding(0, dp(10), 0, dp(4)) })
            else addView(ChartView(context, ChartView.HISTORY,
                hist.map { it.toFloat() }.toFloatArray(),
                hist.indices.map { if (it == hist.size - 1) "last" else "" }.toTypedArray(),
                intArrayOf(Sectors.endless.accent), hist.maxOrNull()?.coerceAtLeast(1)?.toFloat() ?: 1f),
                LinearLayout.LayoutParams(-1, dp(140)))
        })
        col.space(12)

        // how runs ended; wall-edge hits count as adrift
        val causes = listOf(Cause.VOID, Cause.SPIKES, Cause.ROCK, Cause.LASER, Cause.BEHIND)
        col.addView(card().apply {
            addView(kicker("How runs ended"))
            addView(ChartView(this@MainActivity, ChartView.DONUT,
                causes.map { (save.causeCount(it) + if (it == Cause.VOID) save.causeCount(Cause.EDGE) else 0).toFloat() }.toFloatArray(),
                arrayOf("Adrift", "Crystals", "Rocks", "Beams", "Too slow"),
                intArrayOf(Pal.nebula2, Pal.crystal, Sectors.all[0].rockLight,
                    0xFFFF4F8B.toInt(), Pal.textSoft)),
                LinearLayout.LayoutParams(-1, dp(150)))
        })
        col.space(12)

        // totals
        val totals = horizontal(this)
        // Same pattern as the result screen's stat boxes: a counting number and a caption, spaced
        // only between boxes.
        fun totalBox(v: Int, name: String, color: Int) {
            val b = vertical(this).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                background = PanelDrawable(this@MainActivity, Pal.panel, Pal.panelDark, 16f)
                setPadding(dp(4), dp(10), dp(4), dp(14))
            }
            val num = title("0", 24f, color)
            b.addView(num)
            b.addView(kicker(name).apply { textSize = 10f; gravity = Gravity.CENTER })
            if (totals.childCount > 0) totals.space(8)
            totals.addView(b, LinearLayout.LayoutParams(0, -2, 1f))
            countUp(num, v, delay = 300)
        }
        totalBox(save.dustEarned, "Stardust", Pal.mint)
        totalBox(save.tethers, "Tethers", Pal.crystalLight)
        totalBox(save.flips, "Flips", Pal.amber)
        totalBox(save.bestChain, "Best chain", Pal.gold)
        col.addView(totals)

        // The scroll takes the height left under the header.
        outer.addView(scroll(col), LinearLayout.LayoutParams(-1, 0, 1f))
        swap("logbook", outer)
        revealChildren(col)
    }

    // =====================================================================
    //  How to play (interactive sandbox)
    // =====================================================================

    private fun sandbox(page: Int): Level {
        // page 0 FLIP, 1 CRYSTALS, 2 TETHER
        val lv = Level("howto$page", 0, 0, 5.4f, 30f)
        // Page 0 staggers the gaps, 9 to 14 on the left and 19 to 24.5 on the right, so each wall
        // ends while the other continues. Page 1 keeps both walls whole with one crystal row on
        // each side. Page 2 ends both walls at 8.5 and resumes them at 14.5, with a moon inside
        // the gap.
        when (page) {
            0 -> {
                lv.left += Span(0f, 9f); lv.left += Span(14f, 40f)
                lv.right += Span(0f, 19f); lv.right += Span(24.5f, 40f)
                lv.coach += Coach(0f, "flip")
            }
            1 -> {
                lv.left += Span(0f, 40f); lv.right += Span(0f, 40f)
                lv.spikes += Spike(Side.LEFT, 8f, 13f)
                lv.spikes += Spike(Side.RIGHT, 18f, 23f)
                lv.coach += Coach(0f, "spikes")
            }
            else -> {
                lv.left += Span(0f, 8.5f); lv.right += Span(0f, 8.5f)
                lv.left += Span(14.5f, 40f); lv.right += Span(14.5f, 40f)
                lv.moons += Moon(0f, 10.4f, 0.58f, 3.25f)
                lv.coach += Coach(0f, "tether")
            }
        }
        // Eight pickups from 2 to 6.2 in steps of 0.6. The first argument is 0 on page 2 and -2.66
        // on the other pages.
        for (i in 0..7) lv.dust += Pickup(if (page == 2) 0f else -2.66f, 2f + i * 0.6f)
        // Sorted after all additions, since the spans and pickups were appended out of order.
        lv.sortAll()
        return lv
    }

    /**
     * page selects one of three entries, so a value outside 0 to 2 throws.
     */
    private fun showHowTo(page: Int = 0) {
        menuSky(Sectors.of(0), false)
        val (head, body, goal) = listOf(
            Triple("FLIP", "Tap anywhere and gravity flips: your pod leaps to the other wall. " +
                "When a wall ends, be on the other side.", "Reach the dock: flip before each gap."),
            Triple("CRYSTALS", "Crystals grow from the walls. Touch them and the run ends. " +
                "Run on the clear wall.", "Dodge both crystal rows."),
            Triple("TETHER", "When both walls end, hold inside a moon's ring. Your pod swings on a line. " +
                "Let go to sling onto the far wall.", "Hold in the ring, let go near the top.")
        )[page]
        val col = vertical(this)
        col.addView(header("HOW TO PLAY"))
        col.addView(title("${page + 1}. $head", 30f, Pal.amber)
            .apply { setPadding(dp(22), dp(2), dp(22), 0) })
        col.addView(label(body, 16f, Pal.text)
            .apply { setPadding(dp(22), dp(6), dp(22), dp(10)) })

        // the actual interactive level, not a picture of one
        val frame = FrameLayout(this).apply {
            background = PanelDrawable(this@MainActivity, Pal.panelDark, Pal.ink, 24f, false)
            setPadding(dp(6), dp(6), dp(6), dp(11))
        }
        // A second play view with its own host. Its run ends are ignored and it never touches the
        // main host's results, and a finished sandbox plays a confirmation sound and haptic.
        val sbox = PlayView(this, object : PlayView.Host {
            override fun onRunEnd(result: RunResult) {}
            override fun stats(): Save = save
            override fun onSandboxDone() {
                Sfx.play(Sfx.UNLOCK, 0.8f); Feel.confirm(frame)
            }
        })
        sbox.clipToOutline = true
        frame.addView(sbox, FrameLayout.LayoutParams(-1, -1))
        col.addView(frame, LinearLayout.LayoutParams(-1, 0, 1f).apply { setMargins(dp(16), 0, dp(16), 0) })

        col.addView(kicker(goal, Pal.mint).apply { gravity = Gravity.CENTER; setPadding(0, dp(10), 0, dp(6)) },
            LinearLayout.LayoutParams(-1, -2))
        val nav = horizontal(this).apply {
            setPadding(dp(16), dp(4), dp(16), dp(16))
            // Back steps through the pages and leaves to home from the first one.
            val back = action("BACK", glyph = "back") { if (page > 0) showHowTo(page - 1) else showHome() }
            back.isEnabled = true
            addView(back, LinearLayout.LayoutParams(0, -2, 1f))
            space(10)
            addView(action(if (page < 2) "NEXT" else "DONE", true, if (page < 2) "next" else "check") {
                if (page < 2) showHowTo(page + 1) else showHome()
            }, LinearLayout.LayoutParams(0, dp(66), 1f))
        }
        col.addView(nav)
        swap("howto", col)
        // Deferred with post so the sandbox starts after the current setup, once the view is in
        // the hierarchy. The tether page uses the second sector's look, the sector whose
        // description introduces moons.
        sbox.post { sbox.startSandbox(sandbox(page), Sectors.of(if (page == 2) 1 else 0)) }
    }

    // =====================================================================
    //  Settings
    // =====================================================================

    private fun showSettings() {
        menuSky(Sectors.of(save.nextRoute().first), false)
        val outer = vertical(this)
        outer.addView(header("SETTINGS"))
        val col = vertical(this).apply { setPadding(dp(16), dp(6), dp(16), dp(20)) }

        // Each switch writes its value and then calls applySettings, so the change applies at
        // once. Tapping anywhere on the row flips the switch too.
        fun toggleRow(parent: LinearLayout, name: String, read: () -> Boolean, write: (Boolean) -> Unit) {
            val row = horizontal(this).apply { setPadding(0, dp(8), 0, dp(8)) }
            row.addView(title(name, 19f), LinearLayout.LayoutParams(0, -2, 1f))
            val sw = ToggleView(this, read()) { write(it); applySettings() }
            sw.contentDescription = name
            row.addView(sw, LinearLayout.LayoutParams(dp(66), dp(38)))
            row.setOnClickListener { sw.toggle() }
            parent.addView(row)
        }
        col.addView(card().apply {
            toggleRow(this, "Sound effects", { save.sound }, { save.sound = it })
            toggleRow(this, "Ambience", { save.ambience }, { save.ambience = it })
            toggleRow(this, "Haptics", { save.haptics }, { save.haptics = it })
            toggleRow(this, "Screen shake", { save.shake }, { save.shake = it })
            toggleRow(this, "Reduce motion", { save.reduceMotion }, { save.reduceMotion = it })
        })
        col.space(12)
        col.addView(action("HOW TO PLAY", glyph = "help") { showHowTo() }, LinearLayout.LayoutParams(-1, -2))
        col.space(10)
        // Both consent buttons just hand control to the ads object.
        col.addView(action("PRIVACY OPTIONS", glyph = "gear") { ads.privacy() }, LinearLayout.LayoutParams(-1, -2))
        col.space(10)
        col.addView(action("AGE RANGE", glyph = "lock") { ads.ageChoice() }, LinearLayout.LayoutParams(-1, -2))
        col.space(12)
        col.addView(card().apply {
            addView(kicker("Credits"))
            addView(label("Sounds: recorded CC0 packs from OpenGameArt " +
                "(Kenney, QuietOrbit and other contributors; see ASSETS.md). " +
                "Display type: Lilita One, SIL Open Font License. Everything else made for Tetherflip.",
                13.5f, Pal.textSoft).apply { setPadding(0, dp(6), 0, 0) })
            addView(label("Version 0.1.0", 12f, Pal.textSoft)
                .apply { setPadding(0, dp(8), 0, 0) })
        })
        outer.addView(scroll(col), LinearLayout.LayoutParams(-1, 0, 1f))
        // The settings column is also passed to the ads as a root, as on the home screen.
        swap("settings", outer, adsRoot = outer)
        revealChildren(col)
    }
}
