/*
 * Gates banner, interstitial and rewarded ads for one activity: ads run only when the stored age
 * choice is "adult", the consent flow has succeeded and the Mobile Ads SDK has initialized. The
 * host forwards the lifecycle through resume, pause and destroy, and calls surface on each screen
 * change. Resume starts refreshConsent, which on success calls initialize, which calls refresh to
 * place a banner and preload full-screen ads. The shared flags combine in ready(). Invalidate
 * bumps generation and drops every loaded ad, so asynchronous callbacks that captured an older
 * generation do nothing.
 */
package com.soltazo.tetherflip

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

class Ads(private val activity: Activity) {
    private val prefs = activity.getSharedPreferences("tetherflip-ads", Context.MODE_PRIVATE)
    private val consent by lazy { UserMessagingPlatform.getConsentInformation(activity) }
    // Bumped on every invalidation so callbacks from older requests are ignored.
    private var generation = 0
    private var active = false
    private var approved = false
    private var initialized = false
    private var initializing = false
    /**
     * True while a consent or privacy form request is in flight; it blocks ready() and any new
     * consent request.
     */
    private var pending = false
    /**
     * True while a full-screen ad is on screen; it keeps ready() false and suppresses the age
     * dialog.
     */
    private var full = false
    private var disposed = false
    private var slot: FrameLayout? = null
    private var screen = ""
    private var banner: AdView? = null
    private var interstitial: InterstitialAd? = null
    private var rewarded: RewardedAd? = null
    /**
     * Load-in-flight markers that stop duplicate requests; invalidate clears them so the next
     * generation can load again.
     */
    private var iload = false
    private var rload = false
    private var interstitialLoadedAt = 0L
    private var rewardedLoadedAt = 0L
    /**
     * Told whether a rewarded ad can be offered; surface clears it, so each screen must register
     * again through rewardAvailability.
     */
    private var rewardState: ((Boolean) -> Unit)? = null
    private var resumedAt = 0L
    /**
     * Milliseconds of active time summed over past resume/pause sessions; the current session is
     * added separately in interstitialThen.
     */
    private var foreground = 0L
    var onFullScreen: (Boolean) -> Unit = {}

    /**
     * A missing key gives null and "no-ads" gives a mismatch, so both count as not adult.
     */
    private fun adult() = prefs.getString("age", null) == "adult"
    private fun ready() = !disposed && active && approved && initialized && !pending && !full && adult() && consent.canRequestAds()
    private fun now() = SystemClock.elapsedRealtime()
    /**
     * Uses the UTC date, so the daily interstitial cap resets at UTC midnight whatever the device
     * time zone.
     */
    private fun day() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    // A loaded ad is treated as usable for 55 minutes.
    private fun valid(value: Long) = now() - value < 3300000L

    private var ageDialog: Dialog? = null

    private fun maybeAgeChoice() {
        // The automatic prompt appears only on home, after at least three completions, with no
        // stored age and no earlier deferral. A deferral therefore stops automatic prompts, though
        // ageChoice can still be called directly.
        if (!active || disposed || prefs.contains("age") || prefs.getBoolean("ageDeferred", false) || prefs.getInt("completions", 0) < 3 || screen != "home") return
        ageChoice()
    }

    fun ageChoice() {
        // No dialog opens during a full-screen ad or a pending consent request, and never a second
        // copy.
        if (disposed || full || pending || ageDialog?.isShowing == true) return
        val dialog = Dialog(activity)
        ageDialog = dialog
        val body = activity.card().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(activity.dp(22), activity.dp(24), activity.dp(22), activity.dp(24))
        }
        body.addView(activity.title("COURIER LICENCE", 26f, Pal.amber).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2))
        body.space(8)
        body.addView(activity.label("Pick your age range. It stays on this device and sets how ads work in Tetherflip. You can change it in Settings.", 15f, Pal.textSoft).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, -2))
        body.space(16)
        // Both under-18 choices store "no-ads", which keeps ready() false; only "18 or older" can
        // enable ads.
        for ((name, value) in listOf("Under 13" to "no-ads", "13 to 17" to "no-ads", "18 or older" to "adult")) {
            body.addView(activity.action(name) {
                // Invalidating before saving drops ads and consent callbacks tied to the previous
                // choice. refreshConsent then runs only if the activity is active.
                invalidate()
                prefs.edit().putString("age", value).remove("ageDeferred").apply()
                dialog.dismiss()
                if (adult()) { refreshConsent() }
            }, LinearLayout.LayoutParams(-1, -2))
            body.space(8)
        }
        body.addView(activity.candy("Not now", Pal.panelDark, Pal.ink, Pal.textSoft) {
            prefs.edit().putBoolean("ageDeferred", true).apply()
            dialog.dismiss()
        }.apply { textSize = 16f }, LinearLayout.LayoutParams(-1, -2))
        // Cancelling with back or an outside tap counts as a deferral, like "Not now"; the dismiss
        // listener clears ageDialog on every close path.
        dialog.setOnCancelListener { prefs.edit().putBoolean("ageDeferred", true).apply() }
        dialog.setOnDismissListener { ageDialog = null }
        dialog.setContentView(body)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
        // Sized after show(): screen width minus 36dp, capped at 420dp. A 360dp-wide screen gives
        // a 324dp dialog.
        dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels - activity.dp(36)).coerceAtMost(activity.dp(420)), -2)
    }

    /**
     * Non-adults get the age dialog instead. The initial invalidate hides the banner and drops
     * loaded ads while the form is up.
     */
    fun privacy() {
        if (!adult()) { ageChoice(); return }
        if (pending || full) return
        invalidate()
        pending = true
        if (consent.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
                pending = false
                if (error == null) refreshConsent() else invalidate()
            }
        } else {
            // pending must be cleared here because refreshConsent returns early while it is set.
            pending = false
            refreshConsent()
            Toast.makeText(activity, "No ad privacy choices are needed in your region.", Toast.LENGTH_SHORT).show()
        }
    }

    fun resume() {
        if (disposed) return
        // resumedAt is set only on the inactive-to-active transition, so repeated resume calls do
        // not restart the session clock.
        if (!active) { active = true; resumedAt = now() }
        // Adults rerun the consent update on every resume. Otherwise refresh runs, and for
        // non-adults it just removes the banner and reports no reward.
        if (!full && !pending && adult()) refreshConsent() else refresh()
        maybeAgeChoice()
    }

    fun pause() {
        // Adds this session's length before clearing active; a pause while already inactive adds
        // nothing.
        if (active) foreground += now() - resumedAt
        active = false
        removeBanner()
        reportReward()
    }

    fun destroy() {
        // Set first so that finishInterstitial, finishReward and consent callbacks that arrive
        // later skip their follow-up work.
        disposed = true
        ageDialog?.dismiss()
        invalidate()
        rewardState = null
        slot = null
    }

    fun surface(name: String, root: LinearLayout?) {
        removeBanner()
        slot = null
        screen = name
        rewardState = null
        // Only home and settings get a banner slot. The frame is appended to root and stays GONE
        // until a banner loads into it.
        if ((name == "home" || name == "settings") && root != null) {
            val frame = FrameLayout(activity).apply { visibility = View.GONE }
            root.addView(frame, LinearLayout.LayoutParams(-1, -2))
            slot = frame
        }
        refresh()
        maybeAgeChoice()
    }

    fun rewardAvailability(callback: (Boolean) -> Unit) {
        rewardState = callback
        reportReward()
    }

    fun completed() {
        prefs.edit().putInt("completions", prefs.getInt("completions", 0) + 1).apply()
    }

    /**
     * Every callback compares the captured generation, so an age change, privacy request or
     * destroy made meanwhile discards the result.
     */
    private fun refreshConsent() {
        if (!adult() || disposed || !active || pending || full) return
        invalidate()
        pending = true
        val current = generation
        val parameters = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
        consent.requestConsentInfoUpdate(activity, parameters, {
            if (current != generation || disposed) return@requestConsentInfoUpdate
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { error ->
                if (current != generation || disposed) return@loadAndShowConsentFormIfRequired
                pending = false
                // Approval needs a form result without error, a still-adult age and the SDK's
                // canRequestAds.
                approved = error == null && adult() && consent.canRequestAds()
                if (approved) initialize() else invalidate()
            }
        }, { if (current == generation) { pending = false; invalidate() } })
    }

    /**
     * Later calls only refresh once initialized is set, and initializing blocks a second start
     * while the first is running. A caught failure clears initializing, so a later call can retry.
     */
    private fun initialize() {
        if (!approved || disposed || !adult()) return
        if (initialized) { refresh(); return }
        if (initializing) return
        initializing = true
        try {
            MobileAds.setRequestConfiguration(RequestConfiguration.Builder().setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_T).build())
            // SDK initialization runs on a background thread. Its completion is posted back to the
            // UI thread, where the flags change and refresh runs.
            Thread {
                MobileAds.initialize(activity) {
                    activity.runOnUiThread {
                        initializing = false
                        initialized = true
                        refresh()
                    }
                }
            }.start()
        } catch (error: Exception) {
            initializing = false
            Log.w("TetherflipAds", "Initialization failed", error)
        }
    }

    /**
     * Bumping generation makes every pending callback from refreshConsent, showBanner and preload
     * ignore its result. Clearing approved keeps ready() false until consent runs again; full and
     * initialized are left as they are.
     */
    private fun invalidate() {
        generation++
        approved = false
        pending = false
        interstitial = null
        rewarded = null
        iload = false
        rload = false
        removeBanner()
        reportReward()
    }

    private fun removeBanner() {
        banner?.destroy()
        banner = null
        slot?.removeAllViews()
        slot?.visibility = View.GONE
    }

    private fun refresh() {
        if (!ready()) { removeBanner(); reportReward(); return }
        if (screen == "home" || screen == "settings") showBanner() else removeBanner()
        // Full-screen ads preload on home, result and play, so they are ready before the result
        // screen, the only screen that shows them.
        if (screen == "home" || screen == "result" || screen == "play") preload()
        reportReward()
    }

    private fun showBanner() {
        val frame = slot ?: return
        if (banner != null) return
        // Width in dp. For example, 1080 px at density 3.0 gives 360, which passes; 900 px at 3.0
        // gives 300, and no banner is made.
        val width = activity.resources.displayMetrics.widthPixels / activity.resources.displayMetrics.density
        if (width < 320) return
        val current = generation
        val view = AdView(activity)
        // Assigned before loading so that a repeated refresh does not build a second banner.
        banner = view
        view.setAdSize(AdSize.BANNER)
        view.adUnitId = "ca-app-pub-0000000000000000/0000000001"
        view.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Reveals the frame only if nothing changed since the request; otherwise it
                // removes the banner, but only if this view is still the current one.
                if (current == generation && ready() && banner === view && slot === frame) frame.visibility = View.VISIBLE else if (banner === view) removeBanner()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                if (banner === view) removeBanner()
            }
        }
        frame.addView(view, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        view.loadAd(AdRequest.Builder().build())
    }

    private fun preload() {
        if (!ready()) return
        // Expired ads are dropped first, so the checks below request fresh ones.
        if (interstitial != null && !valid(interstitialLoadedAt)) interstitial = null
        if (rewarded != null && !valid(rewardedLoadedAt)) rewarded = null
        val current = generation
        if (interstitial == null && !iload) {
            iload = true
            InterstitialAd.load(activity, "ca-app-pub-0000000000000000/0000000002", AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) { if (current == generation) { iload = false; interstitial = ad; interstitialLoadedAt = now() } }
                override fun onAdFailedToLoad(error: LoadAdError) { if (current == generation) iload = false }
            })
        }
        if (rewarded == null && !rload) {
            rload = true
            RewardedAd.load(activity, "ca-app-pub-0000000000000000/0000000003", AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                // Rewarded results call reportReward because they change whether the reward offer
                // can be shown.
                override fun onAdLoaded(ad: RewardedAd) { if (current == generation) { rload = false; rewarded = ad; rewardedLoadedAt = now(); reportReward() } }
                override fun onAdFailedToLoad(error: LoadAdError) { if (current == generation) { rload = false; reportReward() } }
            })
        }
    }

    private fun reportReward() {
        // True only on the result screen with a rewarded ad that is still valid.
        rewardState?.invoke(screen == "result" && ready() && rewarded != null && valid(rewardedLoadedAt))
    }

    /**
     * Always ends by calling next once: at once when a gate fails, or after the ad is dismissed,
     * fails to show or throws.
     */
    fun interstitialThen(next: () -> Unit) {
        val value = interstitial
        val today = day()
        // The stored count applies only if it was saved today. On a new UTC day, count starts at
        // 0.
        val count = if (prefs.getString("day", "") == today) prefs.getInt("shown", 0) else 0
        val lastShown = prefs.getLong("last", 0L)
        // For example, 240,000 ms from earlier sessions plus 70,000 ms now gives 310,000, which
        // passes the 300,000 ms minimum.
        val elapsed = foreground + if (active) now() - resumedAt else 0L
        // Needs enough completions and play time, at most three per UTC day, and a gap of eight minutes.
        if (!ready() || screen != "result" || value == null || !valid(interstitialLoadedAt) ||
            prefs.getInt("completions", 0) < 4 ||
            elapsed < 300000L || count >= 3 ||
            (lastShown > 0 && System.currentTimeMillis() >= lastShown && System.currentTimeMillis() - lastShown < 480000L)
        ) { next(); return }
        // Cleared before showing because an interstitial is single-use. full keeps refresh,
        // preload and consent idle during the ad.
        interstitial = null
        full = true
        removeBanner()
        onFullScreen(true)
        val finished = AtomicBoolean(false)
        value.fullScreenContentCallback = object : FullScreenContentCallback() {
            // Counters are written only when the ad actually appears, so a failed show does not
            // use up the daily cap.
            override fun onAdShowedFullScreenContent() { prefs.edit().putString("day", today).putInt("shown", count + 1).putLong("last", System.currentTimeMillis()).apply() }
            override fun onAdDismissedFullScreenContent() { finishInterstitial(finished, next) }
            override fun onAdFailedToShowFullScreenContent(error: AdError) { finishInterstitial(finished, next) }
        }
        try { value.show(activity) } catch (_: Exception) { finishInterstitial(finished, next) }
    }

    private fun finishInterstitial(finished: AtomicBoolean, next: () -> Unit) {
        // The compare-and-set lets only the first of dismiss, show failure or a thrown exception
        // finish the ad.
        if (!finished.compareAndSet(false, true)) return
        full = false
        onFullScreen(false)
        // After the ad, refresh restores the banner and preloads the next full-screen ads.
        if (!disposed) { next(); refresh() }
    }

    fun reward(onEarned: () -> Unit, onUnavailable: () -> Unit) {
        val value = rewarded
        // When no ad is available, preload tries to fetch one for the next attempt.
        if (!ready() || screen != "result" || value == null || !valid(rewardedLoadedAt)) { onUnavailable(); preload(); return }
        rewarded = null
        full = true
        onFullScreen(true)
        // Reports false while the ad is up, which hides the reward offer.
        reportReward()
        val earned = AtomicBoolean(false)
        val finished = AtomicBoolean(false)
        value.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() { finishReward(finished, earned, onEarned, onUnavailable) }
            override fun onAdFailedToShowFullScreenContent(error: AdError) { finishReward(finished, earned, onEarned, onUnavailable) }
        }
        try {
            // The earned flag records the reward, but the outcome is decided only when the ad
            // closes.
            value.show(activity) { earned.compareAndSet(false, true) }
        } catch (_: Exception) { finishReward(finished, earned, onEarned, onUnavailable) }
    }

    private fun finishReward(finished: AtomicBoolean, earned: AtomicBoolean, onEarned: () -> Unit, onUnavailable: () -> Unit) {
        if (!finished.compareAndSet(false, true)) return
        full = false
        onFullScreen(false)
        // onEarned runs only if the reward listener fired before dismissal; otherwise
        // onUnavailable runs.
        if (!disposed) { if (earned.get()) onEarned() else onUnavailable(); refresh() }
    }
}
