/*
 * Holds at most one loaded rewarded ad, with ad being null meaning not loaded. load registers the
 * callback and either runs YandexRewardedLoader on the UI thread or reports true at once and
 * clears the callback. RewardedEventListener later clears ad and the callbacks once the ad is used
 * up.
 */
package app.ads2

import android.app.Activity
import android.util.Log
import com.yandex.mobile.ads.rewarded.RewardedAd

class RewardedAdHolder(
    adUnitId: String,
    demoAdUnitId: String
) : Ad(adUnitId, demoAdUnitId) {
    var ad: RewardedAd? = null
    var loading = false

    var loadedAt: Long = 0L

    override fun isLoaded(): Boolean = ad != null

    override fun load(activity: Activity, cb: Callback?) {
        attachLoadCallback(cb)
        if (!isLoaded()) {

            activity.runOnUiThread(
                YandexRewardedLoader(
                    this,
                    activity.applicationContext
                )
            )
        } else {
            loadCallback?.invoke(true)
            loadCallback = null
        }
    }

    /**
     * Unlike the interstitial holder, this calls the SDK on the calling thread. When there is no
     * ad it answers false at once, without registering cb.
     */
    fun show(activity: Activity, cb: Callback) {
        if (isLoaded()) {
            attachShowCallback(cb)
            ad!!.show(activity)
        } else {
            Log.d("YandexAds_Rewarded", "The rewarded ad wasn't ready yet.")
            cb.invoke(false)
        }
    }
}
