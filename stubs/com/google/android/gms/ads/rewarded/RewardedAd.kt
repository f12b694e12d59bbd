/*
 * STAND-IN for the Mobile Ads SDK's rewarded ad: a load always hands over an ad, and show
 * reports shown, grants the reward, then reports dismissed, on the main thread. No video plays.
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RewardItem
import com.google.android.gms.ads.onMain

class RewardedAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        onMain {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            listener.onUserEarnedReward(RewardItem(1, "reward"))
            onMain { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
        }
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            onMain { callback.onAdLoaded(RewardedAd(adUnitId)) }
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
