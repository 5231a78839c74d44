package app.ads2

import android.app.Activity
import android.util.Log
import app.callbacks.Callback
import com.ironsource.environment.thread.a_2
import com.yandex.mobile.ads.rewarded.RewardedAd

class RewardedAdHolder(
    adUnitId: String,
    demoAdUnitId: String
) : Ad(adUnitId, demoAdUnitId) {
    var ad: RewardedAd? = null
    var loading = false

    override var loadedAt: Long = 0L

    override val isLoaded: Boolean
        get() = ad != null

    override fun load(activity: Activity, cb: Callback) {
        attachLoadCallback(cb)
        if (!isLoaded) {

            activity.runOnUiThread(
                a_2(
                    12,
                    this,
                    activity.applicationContext
                )
            )
        } else {
            loadCallback?.invoke(true)
        }
    }

    fun show(activity: Activity, cb: Callback) {
        // The show callback is attached only when an ad exists. Otherwise the caller gets false at
        // once, and no load is started here.
        if (isLoaded) {
            attachShowCallback(cb)
            ad!!.show(activity)
        } else {
            Log.d("YandexAds_Rewarded", "The rewarded ad wasn't ready yet.")
            cb.invoke(false)
        }
    }
}
