/*
 * Receives the outcome of a rewarded-ad load and stores it on the owning AdMobRewarded. Every
 * `kind` takes the same else path. On success it keeps the ad, attaches a FullScreenCallback and
 * reports true once to `loadCallback`. On failure it reports false and drops the ad.
 */
package app.ads

import android.util.Log

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import app.ads2.AdMobRewarded

/**
 * Load result of an AdMob rewarded ad; the owner is the AdMobRewarded (kind 2).
 */
class RewardedLoadCallback(val owner: Any, val kind: Int) : RewardedAdLoadCallback() {

    override fun onAdLoaded(ad: RewardedAd) {
        when (kind) {
            else -> {
                val this_ = this.owner as AdMobRewarded
                this_.loading = false
                this_.rewardedAd = ad
                Log.d("AdMobAds_Rewarded", "Ad was loaded.")
                Log.d("AdMobAds_Rewarded", "Rewarded adapter class name: " + ad.responseInfo.mediationAdapterClassName)
                // Kind 5 is not 4, so FullScreenCallback treats this ad as rewarded.
                this_.rewardedAd!!.setFullScreenContentCallback(FullScreenCallback(this_, 5))
                this_.loadCallback?.invoke(true)
                this_.loadCallback = null

            }
        }
    }

    override fun onAdFailedToLoad(e: LoadAdError) {
        when (kind) {
            else -> {
                val this_ = this.owner as AdMobRewarded
                this_.loadCallback?.invoke(false)
                this_.loadCallback = null
                // A pending `showCallback` is cleared without being called, so it receives no
                // result from this failure.
                this_.showCallback = null
                Log.d("AdMobAds_Rewarded", e.message)
                this_.loading = false
                this_.rewardedAd?.setFullScreenContentCallback(null)
                this_.rewardedAd = null

            }
        }
    }
}
