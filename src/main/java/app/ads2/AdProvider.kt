package app.ads2

import android.app.Activity

/** An ad network: AdManager (AdMob), AdsManager (Yandex), and AdsRouter that picks one of them. */
abstract class AdProvider {
    /** The one ad unit of this placement. */
    abstract fun getAd(type: AdType): Ad

    /** Initialises the network's SDK, then runs onReady. */
    abstract fun loadAds(activity: Activity, onReady: () -> Unit)

    abstract fun isInitialized(): Boolean

    /** Loads the placement's ad; onLoad hears whether it loaded. */
    abstract fun load(type: AdType, activity: Activity, onLoad: Callback?)

    /** Shows the placement's ad (loading it first if needed); onShow hears whether it was shown (rewarded). */
    abstract fun show(type: AdType, activity: Activity, onShow: Callback)
}
