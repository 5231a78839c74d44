/*
 * Receives SDK events for one holder's interstitial, and every event resets loading. A failed show
 * reports false. A dismissal first stores the current time in AppPrefs.lastShowTime and then
 * reports true, so a failed show leaves that time unchanged. Both end events invoke the show
 * callback once and then null it. They also detach this listener and clear ad, so isLoaded turns
 * false and the next show has to load a new ad.
 */
package app.ads2

import android.util.Log
import app.billing.AppPrefs
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

class InterstitialEventListener(val holder: InterstitialAdHolder) : InterstitialAdEventListener {

    override fun onAdShown() {
        Log.d("YandexAds_Interstitial", "The ad was shown.")
        holder.loading = false
    }

    override fun onAdFailedToShow(adError: AdError) {
        holder.loading = false
        Log.d("YandexAds_Interstitial", "The ad failed to show.")
        holder.showCallback?.invoke(false)
        holder.showCallback = null
        holder.ad?.setAdEventListener(null)
        holder.ad = null
    }


    override fun onAdDismissed() {
        holder.loading = false
        AppPrefs.lastShowTime.value = System.currentTimeMillis()
        holder.showCallback?.invoke(true)
        holder.showCallback = null
        Log.d("YandexAds_Interstitial", "The ad was dismissed.")
        holder.ad?.setAdEventListener(null)
        holder.ad = null
    }

    override fun onAdClicked() {
        holder.loading = false
    }

    override fun onAdImpression(impressionData: ImpressionData?) {
        holder.loading = false
    }
}
