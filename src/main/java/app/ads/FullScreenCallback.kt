package app.ads

import android.util.Log

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

import app.billing.AppPrefs

import app.ads2.AdMobInterstitial
import app.ads2.AdMobRewarded

/**
 * Kinds 0 to 3 forward events to the owner's c listener. Kind 4 drives AdMobInterstitial, and any
 * other kind drives AdMobRewarded.
 */
class FullScreenCallback(val owner: Any, val kind: Int) : FullScreenContentCallback() {

    /**
     * Kind 4 and the rewarded branch ignore clicks.
     */
    override fun onAdClicked() {
        when (kind) {
            0 -> {
                val this_ = this.owner as M5.i_2
                this_.c.onAdClicked()

            }
            1 -> {
                val this_ = this.owner as M5.k
                this_.c.onAdClicked()

            }
            2 -> {
                val this_ = this.owner as Q5.d_2
                this_.c.onAdClicked()

            }
            3 -> {
                val this_ = this.owner as Q5.e_2
                this_.c.onAdClicked()

            }
            else -> {}
        }
    }

    override fun onAdImpression() {
        when (kind) {
            0 -> {
                super.onAdImpression()
                val this_ = this.owner as M5.i_2
                this_.c.onAdImpression()

            }
            1 -> {
                super.onAdImpression()
                val this_ = this.owner as M5.k
                this_.c.onAdImpression()

            }
            2 -> {
                super.onAdImpression()
                val this_ = this.owner as Q5.d_2
                this_.c.onAdImpression()

            }
            3 -> {
                super.onAdImpression()
                val this_ = this.owner as Q5.e_2
                this_.c.onAdImpression()

            }
            else -> super.onAdImpression()
        }
    }

    override fun onAdDismissedFullScreenContent() {
        when (kind) {
            0 -> {
                super.onAdDismissedFullScreenContent()
                val this_ = this.owner as M5.i_2
                this_.c.onAdClosed()

            }
            1 -> {
                super.onAdDismissedFullScreenContent()
                val this_ = this.owner as M5.k
                this_.c.onAdClosed()

            }
            2 -> {
                super.onAdDismissedFullScreenContent()
                val this_ = this.owner as Q5.d_2
                this_.c.onAdClosed()

            }
            3 -> {
                super.onAdDismissedFullScreenContent()
                val this_ = this.owner as Q5.e_2
                this_.c.onAdClosed()

            }
            4 -> {
                // The last ad time is written on show as well. This overwrites it with the
                // dismissal time.
                val currentTimeMillis = System.currentTimeMillis()
                AppPrefs.instance.setLastAdTime(currentTimeMillis)
                val this_ = this.owner as AdMobInterstitial
                // Only callbacks are cleared here, because the interstitial was already released
                // when shown.
                this_.loadCallback = null
                this_.showCallback = null
                Log.d("AdMobAds_Interstitial", "The ad was dismissed.")

            }
            else -> {
                Log.d("AdMobAds_Rewarded", "Ad was dismissed.")
                val this_ = this.owner as AdMobRewarded
                // The rewarded ad is released on dismissal, not on show, unlike the interstitial
                // branch.
                this_.rewardedAd?.setFullScreenContentCallback(null)
                this_.rewardedAd = null

            }
        }
    }

    override fun onAdFailedToShowFullScreenContent(e: AdError) {
        when (kind) {
            0 -> {
                super.onAdFailedToShowFullScreenContent(e)
                val this_ = this.owner as M5.i_2
                this_.c.onAdFailedToShow(e.code, e.toString())

            }
            1 -> {
                super.onAdFailedToShowFullScreenContent(e)
                val this_ = this.owner as M5.k
                this_.c.onAdFailedToShow(e.code, e.toString())

            }
            2 -> {
                super.onAdFailedToShowFullScreenContent(e)
                val this_ = this.owner as Q5.d_2
                this_.c.onAdFailedToShow(e.code, e.toString())

            }
            3 -> {
                super.onAdFailedToShowFullScreenContent(e)
                val this_ = this.owner as Q5.e_2
                this_.c.onAdFailedToShow(e.code, e.toString())

            }
            4 -> {
                Log.d("AdMobAds_Interstitial", "The ad failed to show.")
                Log.d("AdMobAds_Interstitial", e.message)
                val this_ = this.owner as AdMobInterstitial
                this_.loading = false
                // The interstitial is not cleared on show failure, unlike the rewarded branch, so
                // interstitialAd still holds it.
                this_.showCallback?.invoke(false)
                this_.showCallback = null

            }
            else -> {
                Log.d("AdMobAds_Rewarded", "Ad failed to show.")
                Log.d("AdMobAds_Rewarded", e.message)
                val this_ = this.owner as AdMobRewarded
                // showCallback gets false and the ad is dropped, so a later show needs a new load.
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
            0 -> {
                super.onAdShowedFullScreenContent()
                val this_ = this.owner as M5.i_2
                this_.c.onAdOpened()

            }
            1 -> {
                super.onAdShowedFullScreenContent()
                val this_ = this.owner as M5.k
                this_.c.onAdOpened()

            }
            2 -> {
                super.onAdShowedFullScreenContent()
                val this_ = this.owner as Q5.d_2
                this_.c.onAdOpened()

            }
            3 -> {
                super.onAdShowedFullScreenContent()
                val this_ = this.owner as Q5.e_2
                this_.c.onAdOpened()

            }
            4 -> {
                val this_ = this.owner as AdMobInterstitial
                // The interstitial is released as soon as it shows, so a later show needs a new
                // load.
                this_.interstitialAd?.setFullScreenContentCallback(null)
                this_.interstitialAd = null
                this_.loading = false
                val currentTimeMillis = System.currentTimeMillis()
                AppPrefs.instance.setLastAdTime(currentTimeMillis)
                // Success is reported when the ad opens, not when it is dismissed.
                this_.showCallback?.invoke(true)
                this_.showCallback = null
                Log.d("AdMobAds_Interstitial", "The ad was shown.")

            }
            else -> {
                Log.d("AdMobAds_Rewarded", "Ad was shown.")
                val this_ = this.owner as AdMobRewarded
                // rewardedAd is kept until dismissal, so it is released only after the user closes
                // it.
                this_.loading = false

            }
        }
    }
}
