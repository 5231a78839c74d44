/*
 * Groups ten AdMob ads into one provider and returns the matching instance for each AdType, so
 * every caller shares that ad's load state. loadAds starts the SDK, and AdMobInitListener later
 * sets initialized and runs onReady. load answers at once for an ad that is already loaded and
 * otherwise hands the request to the ad. show plays a loaded ad, or loads it first and then calls
 * itself again. Interstitial results pass through AnalyticsCallbackWrapper so that shown
 * placements are logged.
 */
package app.ads2

import android.app.Activity
import android.view.View
import androidx.datastore.preferences.protobuf.w0_2
import com.google.android.gms.ads.MobileAds
import com.calnebex.ralnovik.RalnoVik

class AdManager : AdProvider() {
    /**
     * Each ad is built with its own unit ID and a test unit ID as second argument: three rewarded
     * ads, five interstitials and two banners. None is recreated, so a loaded ad stays in its
     * field until the ad itself drops it.
     */
    val rewardedAd: AdMobRewarded = AdMobRewarded(
        "YOUR_REWARDED_AD_UNIT_ID",
        "ca-app-pub-3940256099942544/5224354917"
    )
    val paidPackRewardedAd: AdMobRewarded = AdMobRewarded(
        "YOUR_PAID_PACK_REWARDED_AD_UNIT_ID",
        "ca-app-pub-3940256099942544/5224354917"
    )
    val expandPatternRewardedAd: AdMobRewarded = AdMobRewarded(
        "YOUR_EXPAND_PATTERN_REWARDED_AD_UNIT_ID",
        "ca-app-pub-3940256099942544/5224354917"
    )
    val returnToPackAd: AdMobInterstitial = AdMobInterstitial(
        "YOUR_RETURN_TO_PACK_AD_UNIT_ID",
        "ca-app-pub-3940256099942544/1033173712"
    )
    val tutorialEndAd: AdMobInterstitial = AdMobInterstitial(
        "YOUR_TUTORIAL_END_AD_UNIT_ID",
        "ca-app-pub-3940256099942544/1033173712"
    )
    val getGiftPackAd: AdMobInterstitial = AdMobInterstitial(
        "YOUR_GET_GIFT_PACK_AD_UNIT_ID",
        "ca-app-pub-3940256099942544/1033173712"
    )
    val saveRecordAd: AdMobInterstitial = AdMobInterstitial(
        "YOUR_SAVE_RECORD_AD_UNIT_ID",
        "ca-app-pub-3940256099942544/1033173712"
    )
    val exitMainAd: AdMobInterstitial = AdMobInterstitial(
        "YOUR_EXIT_MAIN_AD_UNIT_ID",
        "ca-app-pub-3940256099942544/1033173712"
    )
    val bannerMenuAd: AdMobBanner = AdMobBanner(
        "YOUR_BANNER_MENU_AD_UNIT_ID",
        "ca-app-pub-3940256099942544/6300978111"
    )
    val bannerMainAd: AdMobBanner = AdMobBanner(
        "YOUR_BANNER_MAIN_AD_UNIT_ID",
        "ca-app-pub-3940256099942544/6300978111"
    )

    /**
     * Set only by AdMobInitListener once initialization completes. isInitialized() reports this value.
     */
    var initialized = false

    /**
     * Maps each AdType to its one instance.
     */
    override fun getAd(adType: AdType): Ad {
        return when (adType) {
            AdType.Rewarded -> this.rewardedAd
            AdType.PaidPackRewarded -> this.paidPackRewardedAd
            AdType.ExpandPatternRewarded -> this.expandPatternRewardedAd
            AdType.ExitMainActivity -> this.exitMainAd
            AdType.ReturnToPack -> this.returnToPackAd
            AdType.TutorialEnd -> this.tutorialEndAd
            AdType.SaveRecord -> this.saveRecordAd
            AdType.GetGiftPack -> this.getGiftPackAd
            AdType.BannerMenu -> this.bannerMenuAd
            AdType.BannerMain -> this.bannerMainAd
        }
    }

    /**
     * The activity argument is not used; initialization uses the context from w0_2.h(). Any
     * exception here is printed and swallowed, so initialized stays false and onReady never runs.
     */
    override fun loadAds(activity: Activity, onReady: () -> Unit) {
        try {
            RalnoVik.appContext
            val context = w0_2.h()
            // Initialization runs asynchronously, so isInitialized() stays false until the
            // listener runs. Loads and shows that come in earlier have to wait for onReady, as
            // AdsRouter arranges.
            MobileAds.initialize(context, AdMobInitListener(context, this, onReady))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * AdsRouter reads this before every load and show to decide whether it must call loadAds
     * first.
     */
    override fun isInitialized(): Boolean {
        return this.initialized
    }

    /**
     * If the ad is already loaded, onReady gets true at once, unless it is null.
     * Otherwise the possibly null callback is handed to the ad's load.
     */
    override fun load(adType: AdType, activity: Activity, onReady: ((Boolean) -> Unit)?) {
        // getAd returns the same instance on both calls, so the loaded check and the load act on
        // one object.
        if (this.getAd(adType).isLoaded()) {
            onReady?.invoke(true)
        } else {
            this.getAd(adType).load(activity, onReady)
        }
    }

    override fun show(adType: AdType, activity: Activity, onComplete: (Boolean) -> Unit) {
        // When the ad is not loaded, show goes through load and calls itself again once loading
        // reports true. The second pass then takes this branch. A false from loading goes straight
        // to onComplete(false).
        if (this.getAd(adType).isLoaded()) {
            when (adType) {
                AdType.Rewarded -> {
                    this.rewardedAd.show(activity, onComplete)
                }

                AdType.PaidPackRewarded -> {
                    this.paidPackRewardedAd.show(activity, onComplete)
                }

                AdType.ExpandPatternRewarded -> {
                    this.expandPatternRewardedAd.show(activity, onComplete)
                }

                // The number selects the analytics placement in AnalyticsCallbackWrapper: 2 is
                // exit, 3 is return to pack, 1 is tutorial end, 0 is save record and 4 is gift
                // pack. The rewarded branches above pass onComplete unwrapped.
                AdType.ExitMainActivity -> {
                    this.exitMainAd.show(
                        activity,
                        AnalyticsCallbackWrapper(
                            activity,
                            onComplete,
                            2
                        )
                    )
                }

                AdType.ReturnToPack -> {
                    this.returnToPackAd.show(
                        activity,
                        AnalyticsCallbackWrapper(
                            activity,
                            onComplete,
                            3
                        )
                    )
                }

                AdType.TutorialEnd -> {
                    this.tutorialEndAd.show(
                        activity,
                        AnalyticsCallbackWrapper(
                            activity,
                            onComplete,
                            1
                        )
                    )
                }

                AdType.SaveRecord -> {
                    this.saveRecordAd.show(
                        activity,
                        AnalyticsCallbackWrapper(
                            activity,
                            onComplete,
                            0
                        )
                    )
                }

                AdType.GetGiftPack -> {
                    this.getGiftPackAd.show(
                        activity,
                        AnalyticsCallbackWrapper(
                            activity,
                            onComplete,
                            4
                        )
                    )
                }

                // For banners, showing means only making the view visible. getAdView returns the
                // existing view, or creates a hidden one if there is none.
                AdType.BannerMenu -> {
                    val view = this.bannerMenuAd.getAdView(activity)
                    if (view.visibility != View.VISIBLE) {
                        view.visibility = View.VISIBLE
                    }
                }

                AdType.BannerMain -> {
                    val view = this.bannerMainAd.getAdView(activity)
                    if (view.visibility != View.VISIBLE) {
                        view.visibility = View.VISIBLE
                    }
                }
            }
        } else {
            // Load first, then show once loading finished
            this.load(
                adType,
                activity,
                { loaded -> if (loaded) show(adType, activity, onComplete) else onComplete(false) }
            )
        }
    }

    companion object {
        /**
         * A companion list of six fixed device identifier strings, readable without an AdManager
         * instance.
         */
        val testDeviceIds: List<String> = listOf(
            "B3EEABB8EE11C2BE770B684D95219ECB",
            "E86EABE81F32245BE4F78A6F2C841A7E",
            "2AE26F7868B259B44E2298D5EBB5CD28",
            "600430F36B8F74D1500DE64BAC08E0DB",
            "56E0156BF1AC6434F8E798168DE5B74F",
            "6E599E0D8A5E3A565A15D65B5922A78C"
        )
    }
}
