package app.ads2

import android.content.Context
import app.ads.InterstitialLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd

/** Starts loading an AdMob interstitial (run on the UI thread); InterstitialLoadCallback stores the result. */
class AdMobInterstitialLoader(val ad: AdMobInterstitial, val context: Context) : Runnable {
    override fun run() {
        // A request in flight only has its callback replaced (load() did that already).
        if (ad.loading) return
        ad.loading = true
        ad.loadTime = System.currentTimeMillis()
        InterstitialAd.load(context, ad.adUnitId, AdRequest.Builder().build(), InterstitialLoadCallback(ad, 2))
    }
}
