package app.ads2

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import android.content.Context
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem

/** The user earned the reward of an AdMob rewarded ad: logs it and reports true to the show callback. */
class AdMobRewardListener(val context: Context, val owner: AdMobRewarded) : OnUserEarnedRewardListener {
    override fun onUserEarnedReward(item: RewardItem) {
        AnalyticsLogger.trackEvent(context, AnalyticsEvent.ad_rewarded_showed)
        // Cleared here, so the dismissal that follows cannot also report false.
        owner.showCallback?.invoke(true)
        owner.showCallback = null
    }
}
