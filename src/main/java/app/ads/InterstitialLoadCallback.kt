/*
 * Receives the outcome of an interstitial load and stores it on the owning AdMobInterstitial. Both
 * methods have only an else branch, so every `kind` takes the same path. On success it keeps the
 * ad, attaches the full-screen handler and reports true to `loadCallback`. On failure it reports
 * false and clears the ad. In both cases the listener is called once and then removed.
 */
package app.ads

import android.util.Log

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import app.ads2.AdMobInterstitial

/**
 * Load result of an AdMob interstitial; the owner is the AdMobInterstitial (kind 2).
 */
class InterstitialLoadCallback(val owner: Any, val kind: Int) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: InterstitialAd) {
        when (kind) {
            else -> {
                val this_ = this.owner as AdMobInterstitial
                // `loading` is cleared before `loadCallback` runs, so the listener sees the owner
                // as idle.
                this_.loading = false
                this_.interstitialAd = ad
                Log.i("AdMobAds_Interstitial", "onAdLoaded.")
                Log.d("AdMobAds_Interstitial", "Interstitial adapter class name: " + ad.responseInfo.mediationAdapterClassName)
                // Kind 4 routes this ad's show events to the interstitial branch of
                // FullScreenCallback.
                this_.interstitialAd!!.setFullScreenContentCallback(FullScreenCallback(this_, 4))
                this_.loadCallback?.invoke(true)
                this_.loadCallback = null

            }
        }
    }

    override fun onAdFailedToLoad(e: LoadAdError) {
        when (kind) {
            else -> {
                Log.i("AdMobAds_Interstitial", e.message)
                val this_ = this.owner as AdMobInterstitial
                this_.loading = false
                this_.loadCallback?.invoke(false)
                this_.loadCallback = null
                this_.interstitialAd?.setFullScreenContentCallback(null)
                this_.interstitialAd = null

            }
        }
    }
}
