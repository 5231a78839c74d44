package app.ads

import android.util.Log

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import app.ads2.AdMobInterstitial

/**
 * The owner must match kind: 0 needs M5.i_2, 1 needs Q5.d_2, and anything else needs
 * AdMobInterstitial. A mismatch throws ClassCastException.
 */
class InterstitialLoadCallback(val owner: Any, val kind: Int) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: InterstitialAd) {
        when (kind) {
            0 -> {
                val this_ = this.owner as M5.i_2
                this_.c.onAdLoaded()
                // The full-screen callback is attached before the ad is stored and reported, so
                // show events are routed from the first show.
                ad.setFullScreenContentCallback(this_.e)
                this_.b.b = ad
                this_.a?.onAdLoaded()

            }
            1 -> {
                val this_ = this.owner as Q5.d_2
                this_.c.onAdLoaded()
                ad.setFullScreenContentCallback(this_.e)
                this_.b.b = ad
                this_.a?.onAdLoaded()

            }
            else -> {
                val this_ = this.owner as AdMobInterstitial
                // Loading is cleared and the ad stored before loadCallback runs, so the callback
                // can show it at once or start another load.
                this_.loading = false
                this_.interstitialAd = ad
                Log.i("AdMobAds_Interstitial", "onAdLoaded.")
                Log.d("AdMobAds_Interstitial", "Interstitial adapter class name: " + ad.responseInfo.mediationAdapterClassName)
                this_.interstitialAd!!.setFullScreenContentCallback(FullScreenCallback(this_, 4))
                this_.loadCallback?.invoke(true)
                // Cleared after invoking, so each load result is delivered once.
                this_.loadCallback = null

            }
        }
    }

    override fun onAdFailedToLoad(e: LoadAdError) {
        when (kind) {
            0 -> {
                super.onAdFailedToLoad(e)
                val this_ = this.owner as M5.i_2
                this_.c.onAdFailedToLoad(e.code, e.toString())

            }
            1 -> {
                super.onAdFailedToLoad(e)
                val this_ = this.owner as Q5.d_2
                this_.c.onAdFailedToLoad(e.code, e.toString())

            }
            else -> {
                Log.i("AdMobAds_Interstitial", e.message)
                val this_ = this.owner as AdMobInterstitial
                this_.loading = false
                this_.loadCallback?.invoke(false)
                this_.loadCallback = null
                // Detaches the callback from any earlier ad before dropping it, so stale events
                // stop reaching this owner.
                this_.interstitialAd?.setFullScreenContentCallback(null)
                this_.interstitialAd = null

            }
        }
    }
}
