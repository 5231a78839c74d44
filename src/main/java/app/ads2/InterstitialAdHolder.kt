/*
 * Holds at most one loaded interstitial, with ad being null meaning not loaded. load always
 * registers the callback first. It then either starts YandexInterstitialLoader on the UI thread
 * or, if an ad is already present, reports true at once and clears the callback. show always goes
 * through YandexInterstitialShow on the UI thread, and InterstitialEventListener later drops the
 * ad.
 */
package app.ads2

import android.app.Activity
import com.yandex.mobile.ads.interstitial.InterstitialAd

class InterstitialAdHolder(
    adUnitId: String,
    demoAdUnitId: String,
) : Ad(adUnitId, demoAdUnitId) {
    var ad: InterstitialAd? = null
    var loading = false
    var loadedAt: Long = 0L //Когда загрузили

    override fun isLoaded(): Boolean = ad != null

    override fun load(activity: Activity, cb: Callback?) {
        attachLoadCallback(cb)
        if (!isLoaded()) {
            activity.runOnUiThread(YandexInterstitialLoader(this, activity.applicationContext))
        } else {
            loadCallback?.invoke(true)
            loadCallback = null
        }
    }

    fun show(activity: Activity, cb: Callback) {
        activity.runOnUiThread(YandexInterstitialShow(this, cb, activity))
    }
}
