/*
 * Drives MainActivity end to end under Robolectric. Each test seeds SharedPreferences, launches
 * the activity, finds views by their exact text or content description, clicks them as a finger
 * would, and moves time forward one 16 ms frame at a time with frame(). Screens read and write the
 * "tetherflip" and "tetherflip-ads" preference files, so the tests check both what is shown and
 * what was saved. Sfx, Ambience, Feel and Motion are process-wide objects that outlive a test, so
 * reset puts them and the Robolectric shadows back before every test. Sound is checked through the
 * shadowed SoundPool and the MediaPlayers that the create listener collects.
 */
package com.soltazo.tetherflip

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.soltazo.tetherflip.core.Cause
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameTest {
    /**
     * Every MediaPlayer the app creates is appended here, so players.last() is the latest ambience
     * track.
     */
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun reset() {
        // Order matters: pooled sounds are released and the track stopped before ducking is
        // cleared and playback allowed again, so no state from an earlier test carries over.
        Sfx.release(); Ambience.stop(); Ambience.duck(false); Ambience.resume()
        Sfx.enabled = true; Ambience.enabled = true; Feel.haptics = true; Motion.reduced = false
        // With the choreographer paused and a 16 ms frame delay, frames come only when frame()
        // idles the main looper by 16 ms, one frame per call.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Every data source gets a default MediaInfo, so the shadowed players accept whatever
        // tracks the app loads.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        // Sfx keeps its cooldown clock across tests, whose clocks restart
        (Sfx::class.java.getDeclaredField("last").apply { isAccessible = true }.get(Sfx) as LongArray).fill(-1_000_000L)
    }

    private fun prefs(name: String = "tetherflip") =
        RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Extras are sent only when a route is given, and bot rides along with it; setup() takes the
     * activity through create, start and resume.
     */
    private fun launch(route: String? = null, bot: Boolean = false): ActivityController<MainActivity> {
        val i = Intent(Intent.ACTION_MAIN)
        if (route != null) i.putExtra("route", route).putExtra("bot", bot)
        return Robolectric.buildActivity(MainActivity::class.java, i).setup()
    }

    /**
     * This is a pre-order walk. An invisible view and its whole subtree are skipped unless hidden
     * is true, and results collect into the shared out list.
     */
    private fun views(v: View, hidden: Boolean = false, out: MutableList<View> = ArrayList()): List<View> {
        if (!hidden && v.visibility != View.VISIBLE) return out
        out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i), hidden, out)
        return out
    }

    /**
     * The latest dialog counts only while it is showing, and the window's own tree is searched
     * before it.
     */
    private fun roots(a: Activity) = listOfNotNull(a.window.decorView,
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    /**
     * The first match in walk order wins, whether by exact text or by content description.
     */
    private fun find(a: Activity, what: String): View? = roots(a).flatMap { views(it) }.firstOrNull {
        (it is TextView && it.text.toString() == what) || it.contentDescription?.toString() == what
    }

    private fun shows(a: Activity, what: String) = find(a, what) != null

    /** Clicks the view, or the row around a plain text, as a finger would. */
    private fun tap(a: Activity, what: String) {
        // If neither the view nor its parent is found clickable, only one level up is tried; a
        // missing label fails the test with its name.
        val v = find(a, what) ?: error("no \"$what\" on screen")
        (if (v.hasOnClickListeners()) v else v.parent as View).performClick()
        // One frame after the click lets posted work and the new screen's first draw run before
        // the next assertion.
        frame(a.window.decorView)
    }

    /**
     * The condition is polled once per frame, up to seconds × 60 frames, so the default 40 allows
     * 2400 frames, about 38 s of looper time.
     */
    private fun until(a: Activity, seconds: Int = 40, done: () -> Boolean) {
        var n = 0
        while (!done()) {
            check(n++ < seconds * 60) { "timed out" }
            frame(a.window.decorView)
            if (n % 30 == 0) Thread.sleep(5)   // lets the ads stand-in's init thread run
        }
    }

    /**
     * The home screen is recognised by its Settings button.
     */
    private fun home(a: Activity) { tap(a, "Tap to begin"); assertTrue(shows(a, "Settings")) }

    /**
     * Down and event times are both now; a default of (10, 10) is enough for views that react to
     * any touch.
     */
    private fun touch(v: View, action: Int, x: Float = 10f, y: Float = 10f) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun banner(a: Activity) = views(a.window.decorView).any { it is AdView }

    @Test
    fun titleStartsRouteOneOnFirstRunThenGoesHome() {
        val a = launch().get()
        // Launching with no prefs counts as a first run.
        assertTrue(shows(a, "A GRAVITY COURIER"))
        // the backdrop still draws while the window has no width
        val sky = views(a.window.decorView).first { it is SkyView }
        // The sky is laid out 0 px wide and drawn into a 1×1 bitmap, so this passes only if
        // drawing at zero width does not throw.
        sky.layout(0, 0, 0, sky.height); sky.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        tap(a, "Tap to begin")
        assertTrue(shows(a, "Pause"))
        // After a first-run tap goes straight into a run, firstRun is saved as false, so the next
        // launch reaches home instead.
        assertFalse(prefs().getBoolean("firstRun", true))
        val b = launch().get()
        tap(b, "Tap to begin")
        assertTrue(shows(b, "PLAY  1-1"))
    }

    @Test
    fun homeOffersNextRouteDustAndTiles() {
        // Three delivered routes make 1-4 the next route, and 250 dust shows in the chip.
        prefs().edit().putBoolean("firstRun", false).putInt("dust", 250)
            .putInt("stars_1-1", 3).putInt("stars_1-2", 1).putInt("stars_1-3", 2).apply()
        val a = launch().get()
        home(a)
        assertTrue(shows(a, "250"))
        assertTrue(shows(a, "!"))            // Long Haul not yet tried after three deliveries
        tap(a, "Settings"); assertTrue(shows(a, "SETTINGS"))
        // Back from Settings must land on home, which offers the next route.
        tap(a, "Back"); assertTrue(shows(a, "PLAY  1-4"))
        tap(a, "HANGAR"); assertTrue(shows(a, "Comet"))
        // Back from the hangar also returns home.
        @Suppress("DEPRECATION") a.onBackPressed()
        tap(a, "PLAY  1-4")
        tap(a, "Pause")
        // The pause overlay names the route the PLAY button started.
        assertTrue(shows(a, "ROUTE 1-4"))
    }

    @Test
    fun routesLockSectorsAndRoutes() {
        prefs().edit().putBoolean("firstRun", false).apply()
        val a = launch().get()
        home(a)
        tap(a, "ROUTES")
        // With nothing saved, the counter reads 0 / 36.
        assertTrue(shows(a, "0 / 36"))
        tap(a, "2")
        assertTrue(toast()!!.startsWith("Sector 2 opens when you deliver route 1-12"))
        val map = views(a.window.decorView).first { it is RouteMapView }
        // These coordinates assume where the map draws its first nodes: rad is the smaller of 8.5%
        // of the width and 6.5% of the height, and y sits 2.1 rad above the bottom.
        val w = map.width.toFloat(); val h = map.height.toFloat()
        val rad = minOf(w * 0.085f, h * 0.065f)
        val y = h - rad * 2.1f
        // route 1-2 is locked: a bonk, and the map stays
        val pool = soundPool()
        // Only ACTION_UP is sent; the map is expected to act on the release.
        touch(map, MotionEvent.ACTION_UP, w * 0.5f + kotlin.math.sin(1.7f) * w * 0.03f, y)
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.bonk))
        assertTrue(shows(a, "ROUTES"))
        // A tap at 17% of the width lands on an open route and starts a run.
        touch(map, MotionEvent.ACTION_UP, w * 0.17f, y)
        assertTrue(shows(a, "Pause"))
        // 24 stars in the first sector open the second
        for (i in 1..12) prefs().edit().putInt("stars_1-$i", 2).apply()
        // Leaving and reopening the routes screen builds it again after the direct preference
        // writes.
        tap(a, "Pause"); tap(a, "HOME"); tap(a, "ROUTES")
        tap(a, Sectors.of(1).name.uppercase())
        // The sector whose tab is named by Sectors.of(1) now opens and shows its intro line.
        assertTrue(shows(a, "Moons appear. Hold in their ring to tether, let go to sling."))
    }

    @Test
    fun playFlipsOnTouchAndPausesResumesRestartsAndLeaves() {
        // A route extra skips the title and home and opens play at once.
        val c = launch("1-1"); val a = c.get()
        val play = views(a.window.decorView).first { it is PlayView }
        repeat(120) { frame(a.window.decorView) }    // past the intro
        // A down and up count as one flip, and the count is saved to prefs at once.
        touch(play, MotionEvent.ACTION_DOWN); touch(play, MotionEvent.ACTION_UP)
        assertEquals(1, prefs().getInt("flips", 0))
        @Suppress("DEPRECATION") a.onBackPressed()
        assertTrue(shows(a, "PAUSED"))
        touch(play, MotionEvent.ACTION_DOWN)          // paused: input swallowed
        assertEquals(1, prefs().getInt("flips", 0))
        @Suppress("DEPRECATION") a.onBackPressed()
        assertFalse(shows(a, "PAUSED"))
        c.pause()                                     // leaving mid-run pauses
        assertTrue(shows(a, "PAUSED"))
        c.resume()
        // RESTART closes the overlay and leaves the run going with its Pause button.
        tap(a, "RESTART"); assertFalse(shows(a, "PAUSED")); assertTrue(shows(a, "Pause"))
        tap(a, "Pause"); tap(a, "HOME")
        assertTrue(shows(a, "PLAY  1-1"))
    }

    @Test
    fun lostRouteShowsCauseSavesNoStarsAndRetries() {
        val a = launch("1-1").get()
        // With no input the pod is lost, and the result shows the cause text and a matching tip.
        until(a) { shows(a, "UNDELIVERED") }
        assertTrue(shows(a, "Drifted off into open space."))
        assertTrue(shows(a, "Flip before your wall ends. Ahead of a full gap, look for a moon."))
        assertEquals(1, prefs().getInt("cause_VOID", 0))
        // Stars of -1 mean never delivered, yet dust earned on a lost run is still saved.
        assertEquals(-1, Save(a).stars("1-1"))
        assertTrue(Save(a).dust > 0)
        // no age chosen, so no ads: Second Wind stays hidden, and asking anyway gives the toast
        assertNull(find(a, "SECOND WIND"))
        // hidden = true reaches the invisible revive view, so its click handler can be tested
        // directly.
        val revive = roots(a).flatMap { views(it, hidden = true) }.first { it.contentDescription?.startsWith("Second wind") == true }
        revive.performClick()
        assertEquals("No video right now. Try again in a moment.", toast())
        tap(a, "RETRY")
        assertFalse(shows(a, "UNDELIVERED"))
        // A retried run ends the same way, and back from the result goes home.
        until(a) { shows(a, "UNDELIVERED") }
        @Suppress("DEPRECATION") a.onBackPressed()
        assertTrue(shows(a, "PLAY  1-1"))
    }

    @Test
    fun secondWindRevivesOnceAndInterstitialKeepsItsGaps() {
        // An adult age and four completions let ads run in this test.
        prefs("tetherflip-ads").edit().putString("age", "adult").putInt("completions", 4).apply()
        val a = launch("1-1").get()
        until(a) { shows(a, "UNDELIVERED") }
        // The button is given up to 5 s to appear.
        until(a, 5) { shows(a, "SECOND WIND") }
        tap(a, "SECOND WIND")
        until(a, 5) { !shows(a, "UNDELIVERED") }
        assertTrue(shows(a, "Pause"))
        until(a) { shows(a, "UNDELIVERED") }
        assertNull(find(a, "SECOND WIND"))            // once per run
        // too little play time: no interstitial
        tap(a, "RETRY")
        assertEquals(0, prefs("tetherflip-ads").getInt("shown", 0))
        until(a) { shows(a, "UNDELIVERED") }
        // The clock is moved on six minutes and one frame is run so the run's play time is past
        // the gap needed before an interstitial.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        frame(a.window.decorView)
        tap(a, "RETRY")
        until(a, 5) { !shows(a, "UNDELIVERED") }
        // The interstitial is counted in "shown" before the retry goes on.
        assertEquals(1, prefs("tetherflip-ads").getInt("shown", 0))
        // within eight minutes of the last one: straight on
        until(a) { shows(a, "UNDELIVERED") }
        tap(a, "RETRY")
        assertFalse(shows(a, "UNDELIVERED"))
        assertEquals(1, prefs("tetherflip-ads").getInt("shown", 0))
    }

    @Test
    fun longHaulSavesHaulsAndShowsNewBest() {
        prefs().edit().putBoolean("firstRun", false).apply()
        val a = launch().get()
        home(a)
        tap(a, "LONG HAUL")
        // With no earlier best, the first haul only needs to end.
        until(a) { shows(a, "HAUL OVER") }           // a first haul sets no record to beat
        val first = Save(a).bestHaul
        assertTrue(first > 0)
        assertEquals(listOf(first), Save(a).haulHistory())
        // Lowering the saved best to 1 makes the next haul a record.
        prefs().edit().putInt("bestHaul", 1).apply()
        tap(a, "RETRY")
        until(a) { shows(a, "NEW BEST!") }
        assertEquals(2, Save(a).haulHistory().size)
    }

    @Test
    fun hangarBuysEquipsAndTellsTheShortfall() {
        // 160 dust buys the 150 pod and leaves 10, short of the 300 one.
        prefs().edit().putBoolean("firstRun", false).putInt("dust", 160).apply()
        val a = launch().get()
        home(a); tap(a, "HANGAR")
        assertTrue(shows(a, "IN USE"))
        tap(a, "Mint Drifter"); tap(a, "BUY  150")
        assertTrue(shows(a, "IN USE"))
        val s = Save(a)
        assertEquals(10, s.dust); assertEquals(1, s.skin); assertTrue(s.owns(1))
        tap(a, "Rose Skiff")
        // The disabled button is still clicked, because performClick ignores the enabled state, so
        // its listener reports the shortfall: 300 - 10 = 290.
        assertFalse(find(a, "BUY  300")!!.isEnabled)
        tap(a, "BUY  300")
        assertEquals("Need 290 more stardust.", toast())
        assertFalse(s.owns(2))
        tap(a, "Comet"); tap(a, "FLY THIS POD")
        // Flying Comet again equips skin 0.
        assertEquals(0, s.skin)
    }

    @Test
    fun logbookChartsWhatTheSaveHolds() {
        prefs().edit().putBoolean("firstRun", false).putInt("stars_1-1", 3)
            .putString("haulHistory", "120,340").putInt("bestHaul", 340).putInt("cause_VOID", 2).apply()
        val a = launch().get()
        home(a); tap(a, "LOGBOOK")
        assertTrue(shows(a, "Best 340 m"))
        assertEquals(5, views(a.window.decorView).count { it is ChartView })
        tap(a, "Back")
        prefs().edit().remove("haulHistory").apply()
        tap(a, "LOGBOOK")
        // With no hauls, one chart goes and an empty-state line takes its place.
        assertEquals(4, views(a.window.decorView).count { it is ChartView })
        assertTrue(shows(a, "No hauls yet. Tap Long Haul on the home screen and see how far you can carry it."))
    }

    @Test
    fun howToPagesRunALiveSandbox() {
        prefs().edit().putBoolean("firstRun", false).apply()
        val a = launch().get()
        home(a); tap(a, "How to play")
        assertTrue(shows(a, "1. FLIP"))
        // The sandbox is the last PlayView in walk order.
        val sandbox = views(a.window.decorView).last { it is PlayView }
        repeat(90) { frame(a.window.decorView) }
        touch(sandbox, MotionEvent.ACTION_DOWN); touch(sandbox, MotionEvent.ACTION_UP)
        // Sandbox flips count in the same "flips" preference as real runs.
        assertEquals(1, prefs().getInt("flips", 0))
        tap(a, "NEXT"); assertTrue(shows(a, "2. CRYSTALS"))
        tap(a, "NEXT"); assertTrue(shows(a, "3. TETHER"))
        tap(a, "BACK"); assertTrue(shows(a, "2. CRYSTALS"))
        tap(a, "NEXT"); tap(a, "DONE")
        assertTrue(shows(a, "PLAY  1-1"))
    }

    @Test
    fun settingsApplyAtOncePersistAndSetTheAgeRange() {
        prefs().edit().putBoolean("firstRun", false).apply()
        val a = launch().get()
        home(a); tap(a, "Settings")
        // Each toggle changes its process-wide flag at once, before leaving the screen.
        tap(a, "Sound effects"); assertFalse(Sfx.enabled)
        tap(a, "Reduce motion"); assertTrue(Motion.reduced)
        tap(a, "Haptics"); assertFalse(Feel.haptics)
        tap(a, "Ambience"); assertFalse(Ambience.enabled)
        // Turning Ambience off stops the current track.
        assertFalse(players.last().isPlaying)
        val back = find(a, "Back")!!
        back.performClick()
        // -1 means no haptic pulse was performed, since Haptics is now off.
        assertEquals(-1, shadowOf(back).lastHapticFeedbackPerformed())
        // a new launch reads them back
        Sfx.enabled = true; Motion.reduced = false
        val b = launch().get()
        assertFalse(Sfx.enabled); assertTrue(Motion.reduced)
        home(b); tap(b, "Settings")
        // With no age saved, privacy options asks for one first.
        tap(b, "PRIVACY OPTIONS")                    // no age yet: asks for it
        assertTrue(shows(b, "COURIER LICENCE"))
        tap(b, "18 or older")
        assertEquals("adult", prefs("tetherflip-ads").getString("age", null))
        // The banner appears only once consent is settled.
        until(b) { banner(b) }                       // consent settled
        tap(b, "PRIVACY OPTIONS")
        // Reopening privacy options in a region that needs no choices shows a toast and removes
        // the banner until consent settles again.
        assertEquals("No ad privacy choices are needed in your region.", toast())
        assertFalse(banner(b))
        until(b) { banner(b) }                       // consent settled again: the banner is back
        tap(b, "AGE RANGE"); tap(b, "13 to 17")
        // Choosing 13 to 17 saves "no-ads".
        assertEquals("no-ads", prefs("tetherflip-ads").getString("age", null))
    }

    @Test
    fun homeAsksTheAgeRangeAfterThreeCompletionsUntilDeferred() {
        prefs().edit().putBoolean("firstRun", false).apply()
        // Three completions make home ask for the age range.
        prefs("tetherflip-ads").edit().putInt("completions", 3).apply()
        val a = launch().get()
        home(a)
        assertTrue(shows(a, "COURIER LICENCE"))
        tap(a, "Not now")
        assertFalse(shows(a, "COURIER LICENCE"))
        tap(a, "Settings"); tap(a, "Back")
        // "Not now" keeps the prompt away when home is shown again.
        assertFalse(shows(a, "COURIER LICENCE"))
    }

    @Test
    fun autopilotDeliversTheRouteAndProgressCarriesOver() {
        val a = launch("1-1", bot = true).get()
        // The bot extra lets the route be delivered with no input.
        until(a) { shows(a, "DELIVERED!") }
        assertTrue(Save(a).stars("1-1") >= 1)
        assertEquals(1, prefs("tetherflip-ads").getInt("completions", 0))
        tap(a, "NEXT ROUTE")
        tap(a, "Pause"); assertTrue(shows(a, "ROUTE 1-2"))
        prefs().edit().putBoolean("firstRun", false).apply()
        // A fresh launch reads the saved progress and offers 1-2 next.
        val b = launch().get()
        home(b)
        assertTrue(shows(b, "PLAY  1-2"))
    }

    @Test
    fun saveKeepsItsRules() {
        val s = Save(RuntimeEnvironment.getApplication())
        // record keeps the best stars per route, so 2 then 1 leaves 2.
        s.record("1-1", 2); s.record("1-1", 1)
        assertEquals(2, s.stars("1-1"))
        assertTrue(s.routeUnlocked(0, 1)); assertFalse(s.routeUnlocked(0, 2))
        assertEquals(0 to 1, s.nextRoute())
        assertFalse(s.sectorUnlocked(1))
        // Delivering 1-12, even with 0 stars, opens the second sector.
        s.record("1-12", 0)
        assertTrue(s.sectorUnlocked(1)); assertFalse(s.sectorUnlocked(2))
        // 8 routes × 3 stars = 24 stars in the second sector open the third.
        for (i in 1..8) s.record("2-$i", 3)
        assertTrue(s.sectorUnlocked(2))
        for (sec in 1..3) for (i in 1..12) s.record("$sec-$i", 1)
        // When every route is delivered, the next route stays on the last one, 3-12.
        assertEquals(2 to 11, s.nextRoute())
        s.addDust(100)
        assertFalse(s.buy(1))                        // 150 needed
        s.addDust(60)
        // A second purchase of the same pod fails; dustEarned keeps the 160 total earned, not the
        // 10 left.
        assertTrue(s.buy(1)); assertFalse(s.buy(1))
        assertEquals(10, s.dust); assertEquals(160, s.dustEarned)
        for (m in 1..14) s.addHaul(m * 10)
        // Of 14 hauls only the last 12 are kept (30 to 140), while the best is still 140.
        assertEquals((3..14).map { it * 10 }, s.haulHistory())
        assertEquals(140, s.bestHaul)
        // bestChain only rises: 5 then 3 leaves 5.
        s.bestChain = 5; s.bestChain = 3
        assertEquals(5, s.bestChain)
        s.addCause(Cause.ROCK); s.addCause(Cause.ROCK)
        assertEquals(2, s.causeCount(Cause.ROCK))
    }

    /**
     * The pool is private to Sfx, so reflection reads it for shadowOf.
     */
    private fun soundPool() = Sfx::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(Sfx) as SoundPool

    @Test
    fun soundPlaysEffectsAndSwapsAmbienceTracks() {
        val c = launch(); val a = c.get()
        val pool = soundPool()
        // The title plays the go sound and starts a menu track.
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.go))     // the title's wake
        assertTrue(players.last().isPlaying)
        val menu = players.last()
        tap(a, "Tap to begin")                        // first run: into route 1-1, the run track
        // Entering a run swaps in a new player rather than reusing the menu one.
        assertFalse(players.last() === menu)
        assertTrue(players.last().isPlaying)
        c.pause(); assertFalse(players.last().isPlaying)
        c.resume(); assertTrue(players.last().isPlaying)
        // Ducking pauses the track, and unducking lets it play again.
        Ambience.duck(true); assertFalse(players.last().isPlaying)
        Ambience.duck(false)
        // The record is cleared so only sounds from here on count.
        shadowOf(pool).clearPlayed()
        Sfx.enabled = false
        tap(a, "Pause")
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.tap))
        Sfx.enabled = true
        tap(a, "RESUME")
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.tap))
    }
}
