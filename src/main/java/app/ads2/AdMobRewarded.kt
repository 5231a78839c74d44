/*
 * Wraps one AdMob rewarded ad, which counts as loaded while rewardedAd is non-null. load stores
 * the callback and starts RewardedAd.load with a RewardedLoadCallback, unless a request is already
 * running. If the ad is already loaded, it answers true at once. show plays the ad with an
 * AdMobRewardListener, or reports false and clears both callbacks. An exception while starting the
 * load resets the ad to its empty state.
 */
package app.ads2

import android.app.Activity
import android.util.Log
import app.ads.RewardedLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.crashlytics.FirebaseCrashlytics

class AdMobRewarded(adUnitId: String, testAdUnitId: String) :
    Ad(adUnitId, testAdUnitId) {
    var rewardedAd: RewardedAd? = null

    var loadTime: Long = 0
    var loading = false

    override fun load(activity: Activity, onLoad: ((Boolean) -> Unit)?) {
        attachLoadCallback(onLoad)

        if (!this.isLoaded()) {
            try {
                // The loading flag stops repeated calls from sending parallel requests. Later
                // callers only replace the stored callback. loadTime records when this request
                // began.
                if (!this.loading) {
                    this.loadTime = System.currentTimeMillis()
                    this.loading = true
                    RewardedAd.load(
                        activity.getApplicationContext(),
                        this.adUnitId,
                        AdRequest.Builder().build(),
                        RewardedLoadCallback(this, 2)
                    )
                }
            } catch (e: Exception) {
                // If the load call throws, the failure is recorded and the caller gets false. Both
                // callbacks and any held ad are dropped, so the next load starts from nothing.
                FirebaseCrashlytics.getInstance().recordException(e)
                this.loading = false
                if (this.loadCallback != null) {
                    this.loadCallback!!.invoke(false)
                }
                this.loadCallback = null
                this.showCallback = null
                Log.e("AdMobAds_Rewarded", e.message, e)
                if (this.rewardedAd != null) {
                    this.rewardedAd!!.fullScreenContentCallback = null
                }
                this.rewardedAd = null
            }
        } else {
            if (this.loadCallback != null) {
                this.loadCallback!!.invoke(true)
            }
            this.loadCallback = null
        }
    }

    override fun isLoaded(): Boolean {
        return this.rewardedAd != null
    }

    fun show(activity: Activity, onShow: (Boolean) -> Unit) {
        if (isLoaded()) {
            attachShowCallback(onShow)
            val context = activity.getApplicationContext()
            // The listener receives the application context and this wrapper.
            rewardedAd!!.show(
                activity,
                AdMobRewardListener(
                    context,
                    this
                )
            )
        } else {
            // When no ad is loaded, the caller is told false, and both stored callbacks are
            // cleared so that a stale one cannot fire later.
            Log.d("AdMobAds_Rewarded", "The rewarded ad wasn't ready yet.")
            onShow.invoke(false)
            this.showCallback = null
            this.loadCallback = null
        }
    }
}
