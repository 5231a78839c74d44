/*
 * run starts at most one request per holder, guarded by holder.loading. The SDK answers on this
 * same object: each result clears the flag and answers the holder's pending load callback once.
 * Only a success also stores the ad, with its event listener, and its load time.
 */
package app.ads2

import android.content.Context
import android.util.Log
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

/** Loads a Yandex interstitial for the holder (run on the UI thread) and stores it with its event listener. */
class YandexInterstitialLoader(val holder: InterstitialAdHolder, val context: Context) :
    Runnable, InterstitialAdLoadListener {
    override fun run() {
        // A second run while a request is in flight returns here, so whatever loadCallback the
        // holder then holds hears this request's result.
        if (holder.loading) return
        holder.loading = true
        val loader = InterstitialAdLoader(context)
        loader.setAdLoadListener(this)
        loader.loadAd(AdRequestConfiguration.Builder(holder.adUnitId).build())
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        holder.loading = false
        holder.loadedAt = System.currentTimeMillis()
        ad.setAdEventListener(InterstitialEventListener(holder))
        holder.ad = ad
        holder.loadCallback?.invoke(true)
        // Cleared after the call, so a later result cannot reach the same callback twice.
        holder.loadCallback = null
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        Log.d("YandexAds_Interstitial", "Failed to load: " + error.description)
        holder.loading = false
        holder.loadCallback?.invoke(false)
        holder.loadCallback = null
    }
}
