/*
 * This is the rewarded form of the interstitial loader: holder.loading lets only one request run,
 * and each SDK result resets it and answers the holder's load callback once. Unlike the
 * interstitial listener, the event listener set on success also gets the context.
 */
package app.ads2

import android.content.Context
import android.util.Log
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

/** Loads a Yandex rewarded ad for the holder (run on the UI thread) and stores it with its event listener. */
class YandexRewardedLoader(val holder: RewardedAdHolder, val context: Context) :
    Runnable, RewardedAdLoadListener {
    override fun run() {
        if (holder.loading) return
        holder.loading = true
        val loader = RewardedAdLoader(context)
        loader.setAdLoadListener(this)
        loader.loadAd(AdRequestConfiguration.Builder(holder.adUnitId).build())
    }

    override fun onAdLoaded(ad: RewardedAd) {
        holder.loading = false
        holder.loadedAt = System.currentTimeMillis()
        // The listener is attached before the ad is stored in the holder.
        ad.setAdEventListener(RewardedEventListener(holder, context))
        holder.ad = ad
        holder.loadCallback?.invoke(true)
        holder.loadCallback = null
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        Log.d("YandexAds_Rewarded", "Failed to load: " + error.description)
        // Only the flag is reset on failure; holder.ad keeps any ad it held before.
        holder.loading = false
        holder.loadCallback?.invoke(false)
        holder.loadCallback = null
    }
}
