package app.ads2

import android.app.Activity
import android.util.Log
import app.billing.AppPrefs

/**
 * Shows the holder's Yandex interstitial (run on the UI thread). As on AdMob, nothing is shown
 * within 60 s of the last interstitial, and the callback then gets false.
 */
class YandexInterstitialShow(val holder: InterstitialAdHolder, val callback: Callback, val activity: Activity) : Runnable {
    override fun run() {
        val ad = holder.ad
        if (System.currentTimeMillis() - AppPrefs.lastShowTime.value <= 60000L) {
            callback(false)
        } else if (ad == null) {
            Log.d("YandexAds_Interstitial", "The interstitial ad wasn't ready yet.")
            callback(false)
        } else {
            holder.attachShowCallback(callback)
            ad.show(activity)
        }
    }
}
