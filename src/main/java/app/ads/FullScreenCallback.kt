/*
 * Feeds AdMob full-screen events back into the ad object that owns them, by changing its `loading`
 * flag, its callbacks and its ad reference. Each ad is shown once, because its reference is nulled
 * and its callback detached once it has been shown, has failed to show or has been dismissed.
 * `showCallback` is called at most once per show and is then cleared. A `kind` that does not match
 * the owner's real class throws ClassCastException at the cast.
 */
package app.ads

import android.util.Log

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

import app.billing.AppPrefs

import app.ads2.AdMobInterstitial
import app.ads2.AdMobRewarded

/**
 * Kind 4 drives AdMobInterstitial, and any other kind drives AdMobRewarded.
 */
class FullScreenCallback(val owner: Any, val kind: Int) : FullScreenContentCallback() {

    /**
     * Clicks are ignored for every kind.
     */
    override fun onAdClicked() {
        when (kind) {
            else -> {}
        }
    }

    /**
     * Every kind only defers to the base class.
     */
    override fun onAdImpression() {
        when (kind) {
            else -> super.onAdImpression()
        }
    }

    override fun onAdDismissedFullScreenContent() {
        when (kind) {
            4 -> {
                // Writes the dismissal time over the time already stored in
                // onAdShowedFullScreenContent.
                val currentTimeMillis = System.currentTimeMillis()
                AppPrefs.lastShowTime.value = currentTimeMillis
                val this_ = this.owner as AdMobInterstitial
                // `showCallback` was already called with true and cleared when the ad showed, so
                // clearing it here reports nothing.
                this_.loadCallback = null
                this_.showCallback = null
                Log.d("AdMobAds_Interstitial", "The ad was dismissed.")

            }
            else -> {
                Log.d("AdMobAds_Rewarded", "Ad was dismissed.")
                val this_ = this.owner as AdMobRewarded
                // Still set only when no reward was earned (AdMobRewardListener clears it), so
                // closing the ad before the reward reports false.
                this_.showCallback?.invoke(false)
                this_.showCallback = null
                // The callback is detached before the reference is dropped, so the finished ad no
                // longer reports to this owner.
                this_.rewardedAd?.setFullScreenContentCallback(null)
                this_.rewardedAd = null

            }
        }
    }

    override fun onAdFailedToShowFullScreenContent(e: AdError) {
        when (kind) {
            4 -> {
                Log.d("AdMobAds_Interstitial", "The ad failed to show.")
                Log.d("AdMobAds_Interstitial", e.message)
                val this_ = this.owner as AdMobInterstitial
                // Clearing `loading` lets a later request start a new load.
                this_.loading = false
                // The failed interstitial is dropped, so the next show loads a fresh one.
                this_.showCallback?.invoke(false)
                this_.showCallback = null
                this_.interstitialAd?.setFullScreenContentCallback(null)
                this_.interstitialAd = null

            }
            else -> {
                Log.d("AdMobAds_Rewarded", "Ad failed to show.")
                Log.d("AdMobAds_Rewarded", e.message)
                val this_ = this.owner as AdMobRewarded
                this_.showCallback?.invoke(false)
                this_.showCallback = null
                this_.loading = false
                this_.rewardedAd?.setFullScreenContentCallback(null)
                this_.rewardedAd = null

            }
        }
    }

    override fun onAdShowedFullScreenContent() {
        when (kind) {
            4 -> {
                val this_ = this.owner as AdMobInterstitial
                // The ad is dropped as soon as it shows, so it cannot be shown a second time. The
                // success report to `showCallback` happens here rather than at dismissal.
                this_.interstitialAd?.setFullScreenContentCallback(null)
                this_.interstitialAd = null
                this_.loading = false
                val currentTimeMillis = System.currentTimeMillis()
                AppPrefs.lastShowTime.value = currentTimeMillis
                this_.showCallback?.invoke(true)
                this_.showCallback = null
                Log.d("AdMobAds_Interstitial", "The ad was shown.")

            }
            else -> {
                Log.d("AdMobAds_Rewarded", "Ad was shown.")
                val this_ = this.owner as AdMobRewarded
                // The rewarded ad and its `showCallback` are kept until dismissal, where the
                // reward outcome is reported.
                this_.loading = false

            }
        }
    }
}
