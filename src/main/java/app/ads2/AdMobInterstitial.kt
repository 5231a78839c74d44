/*
 * Wraps one AdMob interstitial, which counts as loaded while interstitialAd is non-null. load
 * stores the callback and either starts an AdMobInterstitialLoader on the UI thread or answers
 * true at once. show refuses, with false, within a minute of AppPrefs.lastShowTime or when no ad
 * is loaded.
 */
package app.ads2

import android.app.Activity
import android.util.Log
import app.billing.AppPrefs
import com.google.android.gms.ads.interstitial.InterstitialAd

class AdMobInterstitial(adUnitId: String, testAdUnitId: String) :
    Ad(adUnitId, testAdUnitId) {
    var interstitialAd: InterstitialAd? = null

    var loading = false
    var loadTime: Long = 0

    override fun load(activity: Activity, onLoad: ((Boolean) -> Unit)?) {
        // The callback is stored before loading starts. In the already-loaded case it is answered
        // with true and then cleared, so it fires only once.
        attachLoadCallback(onLoad)

        if (!this.isLoaded()) {
            // The loader receives the application context rather than the activity.
            val context = activity.getApplicationContext()
            activity.runOnUiThread(
                AdMobInterstitialLoader(
                    this,
                    context
                )
            )
        } else {
            if (this.loadCallback != null) {
                this.loadCallback!!.invoke(true)
            }
            this.loadCallback = null
        }
    }

    override fun isLoaded(): Boolean {
        return this.interstitialAd != null
    }

    fun show(activity: Activity, onShow: (Boolean) -> Unit) {
        // Nothing is shown if the last ad was shown less than a minute ago
        if (System.currentTimeMillis() - AppPrefs.lastShowTime.value > 60000) {
            if (isLoaded()) {
                attachShowCallback(onShow)
                interstitialAd!!.show(activity)
            } else {
                Log.d("AdMobAds_Interstitial", "The interstitial ad wasn't ready yet.")
                onShow.invoke(false)
            }
        } else {
            onShow.invoke(false)
        }
    }
}
