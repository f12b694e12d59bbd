/*
 * STAND-IN for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here
 * serves. It holds only the members the app calls. Nothing is fetched or shown: a banner is a
 * plain grey bar, every load succeeds, and every callback is posted to the main thread as the
 * real SDK's would be.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View

internal fun onMain(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor() {
    class Builder { fun build() = AdRequest() }
}

class AdSize(val width: Int, val height: Int) {
    companion object { @JvmField val BANNER = AdSize(320, 50) }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

class RewardItem(val amount: Int, val type: String)

fun interface OnUserEarnedRewardListener { fun onUserEarnedReward(item: RewardItem) }

/** A banner slot: a plain bar of the ad size that reports loaded. */
class AdView(context: Context) : View(context) {
    private var size = AdSize.BANNER
    private var destroyed = false
    var adUnitId = ""
    var adListener: AdListener? = null

    init { setBackgroundColor(Color.LTGRAY) }

    fun setAdSize(size: AdSize) { this.size = size }

    fun loadAd(request: AdRequest) { onMain { if (!destroyed) adListener?.onAdLoaded() } }

    fun destroy() { destroyed = true }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val d = resources.displayMetrics.density
        setMeasuredDimension((size.width * d).toInt(), (size.height * d).toInt())
    }
}

class RequestConfiguration private constructor(val maxAdContentRating: String) {
    class Builder {
        private var rating = ""
        fun setMaxAdContentRating(rating: String) = apply { this.rating = rating }
        fun build() = RequestConfiguration(rating)
    }

    companion object { const val MAX_AD_CONTENT_RATING_T = "T" }
}

class InitializationStatus

fun interface OnInitializationCompleteListener { fun onInitializationComplete(status: InitializationStatus) }

object MobileAds {
    var requestConfiguration: RequestConfiguration? = null
        private set

    fun setRequestConfiguration(configuration: RequestConfiguration) { requestConfiguration = configuration }

    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        onMain { listener.onInitializationComplete(InitializationStatus()) }
    }
}
