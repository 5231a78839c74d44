/*
 * Handles SDK events for one rewarded holder, and every event resets loading. A failed show or a
 * dismissal reports false, while onRewarded logs ad_rewarded_showed and reports true. Each of them
 * nulls showCallback after invoking it, so the first one to fire decides the result. When
 * onRewarded comes before the dismissal, the dismissal finds no callback and adds nothing. Each of
 * these end events also detaches the listener and clears ad, so the holder must load again before
 * its next show.
 */
package app.ads2

import android.content.Context
import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

//Event listener для rewarded ads

class RewardedEventListener(val holder: RewardedAdHolder, val context: Context) :
    RewardedAdEventListener {
    override fun onAdShown() {
        holder.loading=false
    }
    override fun onAdFailedToShow(adError: AdError) {
        holder.loading=false
        holder.showCallback?.invoke(false)
        holder.showCallback = null
        holder.ad?.setAdEventListener(null)
        holder.ad = null
    }

    override fun onAdDismissed() {
        holder.loading=false
        holder.showCallback?.invoke(false)
        holder.showCallback = null
        holder.ad?.setAdEventListener(null)
        holder.ad = null
    }

    override fun onAdClicked() {
        holder.loading = false
    }

    override fun onAdImpression(impDat: ImpressionData?) {
        holder.loading = false
    }

    /**
     * This is the only end event here that also clears loadCallback.
     */
    override fun onRewarded(p0: Reward) {
        AnalyticsLogger.trackEvent(context, AnalyticsEvent.ad_rewarded_showed)

        holder.showCallback?.invoke(true)
        holder.showCallback = null
        holder.loadCallback = null
        holder.loading = false
        holder.ad?.setAdEventListener(null)
        holder.ad = null
    }
}
