package app.ads2

import android.app.Activity
import android.util.Log
import app.billing.AppPrefs
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.ironsource.environment.thread.a_2

class AdMobInterstitial(adUnitId: String, testAdUnitId: String) :
    Ad(adUnitId, testAdUnitId) {
    var interstitialAd: InterstitialAd? = null

    var loading = false
    var loadTime: Long = 0

    override fun load(activity: Activity, onLoad: ((Boolean) -> Unit)?) {
        setLoadCallback(onLoad)

        // When nothing is loaded, loading is posted to the UI thread with the application context.
        // Otherwise the pending callback fires at once and is cleared, so it runs only once.
        if (!this.isLoaded()) {
            val context = activity.getApplicationContext()
            activity.runOnUiThread(
                a_2(
                    10,
                    this,
                    context
                )
            )
        } else {
            if (this.resultCallback != null) {
                this.resultCallback!!.invoke(true)
            }
            this.resultCallback = null
        }
    }

    override fun getLoadTime(): Long {
        return this.loadTime
    }

    override fun isLoaded(): Boolean {
        return this.interstitialAd != null
    }

    fun show(activity: Activity, onShow: (Boolean) -> Unit) {
        // Nothing is shown if the last ad was shown less than a minute ago
        if (System.currentTimeMillis() - AppPrefs.lastShowTime.getTime() > 60000) {
            if (isLoaded()) {
                setShowCallback(onShow)
                // The show callback is registered before show() so the outcome of this show
                // reaches onShow.
                interstitialAd!!.show(activity)
            } else {
                Log.d("AdMobAds_Interstitial", "The interstitial ad wasn't ready yet.")
                onShow.invoke(false)
            }
        } else {
            // Within the minute onShow gets false and the loaded ad is kept for a later call.
            onShow.invoke(false)
        }
    }
}
