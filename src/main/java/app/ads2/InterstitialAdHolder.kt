package app.ads2

import android.app.Activity
import app.callbacks.Callback
import com.ironsource.environment.thread.a_2
import com.monetization.ads.mediation.banner.f_2
import com.yandex.mobile.ads.interstitial.InterstitialAd

class InterstitialAdHolder(
    adUnitId: String,
    demoAdUnitId: String,
) : Ad(adUnitId, demoAdUnitId) {
    var ad: InterstitialAd? = null
    var loading = false
    override var loadedAt: Long = 0L //Когда загрузили

    /**
     * An ad counts as loaded only while an ad object is held. The event listener nulls it once a
     * show ends.
     */
    override val isLoaded: Boolean
        get() = ad != null

    override fun load(activity: Activity, cb: Callback) {
        attachLoadCallback(cb)
        if (!isLoaded) {
            activity.runOnUiThread(a_2(11, this, activity.applicationContext))
        } else {
            loadCallback?.invoke(true)
            // The callback is cleared so that it fires only once for this load.
            loadCallback = null
        }
    }

    fun show(activity: Activity, cb: Callback) {
        activity.runOnUiThread(f_2(this, cb, activity, 6))
    }
}
