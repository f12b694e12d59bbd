/*
 * Stores all progress, currency, run statistics and settings as individual SharedPreferences keys,
 * each read live on access with no cache. Route progress is one star count per route id, where -1
 * means the route was never delivered; the unlock rules, star sums and nextRoute are all built
 * from that count. Writes go through apply(), and the properties that only keep a best value
 * (bestChain, record, bestHaul) ignore smaller numbers.
 */
package com.soltazo.tetherflip

import android.content.Context
import android.content.SharedPreferences
import com.soltazo.tetherflip.core.Campaign
import com.soltazo.tetherflip.core.Cause

/** Persisted progress, currency, stats and settings. */
class Save(context: Context) {
    private val prefs = context.getSharedPreferences("tetherflip", Context.MODE_PRIVATE)

    fun stars(id: String) = prefs.getInt("stars_$id", -1)          // -1 = never delivered
    fun delivered(id: String) = stars(id) >= 0

    /**
     * Only raises the stored count, so replaying a route for fewer stars keeps the old best.
     */
    fun record(id: String, stars: Int) {
        if (stars > stars(id)) prefs.edit().putInt("stars_$id", stars).apply()
    }

    /**
     * Zero-based indices become a one-based key, e.g. sector 0, index 2 gives "1-3".
     */
    fun id(sector: Int, index: Int) = "${sector + 1}-${index + 1}"

    /**
     * Sector 0 is always open; any later one opens when the previous sector's twelfth route is
     * delivered or that sector has at least 24 stars.
     */
    fun sectorUnlocked(sector: Int): Boolean =
        sector == 0 || delivered(id(sector - 1, 11)) || sectorStars(sector - 1) >= 24

    /**
     * Routes within an open sector open one at a time, each after the one before it is delivered.
     */
    fun routeUnlocked(sector: Int, index: Int): Boolean =
        sectorUnlocked(sector) && (index == 0 || delivered(id(sector, index - 1)))

    /**
     * Clamps each -1 to 0 so undelivered routes add nothing; twelve routes allow at most 36 if
     * each holds up to 3.
     */
    fun sectorStars(sector: Int) = (0 until Campaign.PER_SECTOR).sumOf { maxOf(0, stars(id(sector, it))) }
    fun totalStars() = (0 until Campaign.SECTORS).sumOf { sectorStars(it) }
    fun deliveredCount() = (0 until Campaign.SECTORS).sumOf { s -> (0 until Campaign.PER_SECTOR).count { delivered(id(s, it)) } }

    /** First unlocked, undelivered route in order; the last route once all are delivered. */
    fun nextRoute(): Pair<Int, Int> {
        for (s in 0 until Campaign.SECTORS) for (i in 0 until Campaign.PER_SECTOR) {
            if (!delivered(id(s, i)) && routeUnlocked(s, i)) return s to i
        }
        // Reached once no route is both undelivered and unlocked.
        return 2 to 11
    }

    // — currency —
    var dust: Int
        get() = prefs.getInt("dust", 0)
        set(v) = prefs.edit().putInt("dust", v).apply()

    var dustEarned: Int                       // lifetime total
        get() = prefs.getInt("dustEarned", 0)
        set(v) = prefs.edit().putInt("dustEarned", v).apply()

    /**
     * Spending lowers dust, but dustEarned only ever grows here.
     */
    fun addDust(n: Int) { dust += n; dustEarned += n }

    var skin: Int
        get() = prefs.getInt("skin", 0)
        set(v) = prefs.edit().putInt("skin", v).apply()

    fun owns(i: Int) = i == 0 || prefs.getBoolean("own_$i", false)
    fun buy(i: Int): Boolean {
        val price = Skins.all[i].price
        if (owns(i) || dust < price) return false
        // Deducts the price and marks the skin owned in one edit, so both land together.
        prefs.edit().putInt("dust", dust - price).putBoolean("own_$i", true).apply(); return true
    }

    // — run history —
    var bestHaul: Int
        get() = prefs.getInt("bestHaul", 0)
        set(v) = prefs.edit().putInt("bestHaul", v).apply()

    /**
     * Stored as comma-separated text; an empty string splits into one blank piece, which the
     * filter drops, giving an empty list.
     */
    fun haulHistory(): List<Int> =
        prefs.getString("haulHistory", "")!!.split(',').filter { it.isNotBlank() }.map { it.toInt() }

    fun addHaul(m: Int) {
        // Keeps only the 12 most recent hauls, dropping the oldest.
        val h = (haulHistory() + m).takeLast(12)
        prefs.edit().putString("haulHistory", h.joinToString(",")).apply()
        if (m > bestHaul) bestHaul = m
    }

    /**
     * The setter ignores any value not above the stored best.
     */
    var bestChain: Int
        get() = prefs.getInt("bestChain", 0)
        set(v) { if (v > bestChain) prefs.edit().putInt("bestChain", v).apply() }

    var runs: Int
        get() = prefs.getInt("runs", 0)
        set(v) = prefs.edit().putInt("runs", v).apply()

    fun causeCount(c: Cause) = prefs.getInt("cause_${c.name}", 0)
    /**
     * Read-then-write increment of a per-cause counter keyed by the enum name.
     */
    fun addCause(c: Cause) = prefs.edit().putInt("cause_${c.name}", causeCount(c) + 1).apply()
    var tethers: Int
        get() = prefs.getInt("tethers", 0)
        set(v) = prefs.edit().putInt("tethers", v).apply()

    var flips: Int
        get() = prefs.getInt("flips", 0)
        set(v) = prefs.edit().putInt("flips", v).apply()

    // — flags —
    var firstRun: Boolean
        get() = prefs.getBoolean("firstRun", true)
        set(v) = prefs.edit().putBoolean("firstRun", v).apply()

    var sound: Boolean
        get() = prefs.getBoolean("sound", true)
        set(v) = prefs.edit().putBoolean("sound", v).apply()

    var ambience: Boolean
        get() = prefs.getBoolean("ambience", true)
        set(v) = prefs.edit().putBoolean("ambience", v).apply()

    var haptics: Boolean
        get() = prefs.getBoolean("haptics", true)
        set(v) = prefs.edit().putBoolean("haptics", v).apply()

    var shake: Boolean
        get() = prefs.getBoolean("shake", true)
        set(v) = prefs.edit().putBoolean("shake", v).apply()

    // In-game reduce-motion switch.
    var reduceMotion: Boolean
        get() = prefs.getBoolean("reduceMotion", false)
        set(v) = prefs.edit().putBoolean("reduceMotion", v).apply()
}
