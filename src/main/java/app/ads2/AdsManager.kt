/*
 * Maps each AdType to one fixed ad holder and routes load and show requests to it through getAd.
 * load reports true at once when the holder already has an ad and otherwise hands the request to
 * that holder. show runs the type's display path when loaded; when not, it loads first and calls
 * itself again on success. Interstitial shows wrap the caller's callback in
 * AnalyticsCallbackWrapper with a per-type number, while banner types only make their view
 * visible. loadAds posts YandexInitializer to the UI thread, and that initializer sets enabled.
 */
package app.ads2

import android.app.Activity
import android.view.View

class AdsManager : AdProvider() {
    /**
     * Each holder gets a live unit ID and a demo unit ID, both passed on to Ad. One instance
     * serves every request of its type.
     */
    val rewardedMain = RewardedAdHolder("R-M-XXXXXXX-1","demo-rewarded-yandex")
    val rewardedPaidPack = RewardedAdHolder("R-M-XXXXXXX-6", "demo-rewarded-yandex")
    val rewardedExpandPattern = RewardedAdHolder("R-M-XXXXXXX-7", "demo-rewarded-yandex")

    val interstitialReturnToPack = InterstitialAdHolder("R-M-XXXXXXX-4","demo-interstitial-yandex")
    val interstitialExitMain = InterstitialAdHolder("R-M-XXXXXXX-2","demo-interstitial-yandex")
    val interstitialSaveRecord = InterstitialAdHolder("R-M-XXXXXXX-5","demo-interstitial-yandex")
    val interstitialGetGiftPack = InterstitialAdHolder("R-M-XXXXXXX-10","demo-interstitial-yandex")
    val interstitialTutorialEnd = InterstitialAdHolder("R-M-XXXXXXX-14","demo-interstitial-yandex")
    val bannerMenu = YandexBanner("R-M-XXXXXXX-9","demo-banner-yandex")
    val bannerMain = YandexBanner("R-M-XXXXXXX-8","demo-banner-yandex")

    /**
     * The when has no else branch, so it must cover every AdType and a new type will not compile
     * until a branch is added. Because the same instance comes back on every call, all callers of
     * a type share its loaded ad and pending callbacks.
     */
    override fun getAd(type: AdType): Ad {
        return when (type) {
            AdType.Rewarded -> {
                rewardedMain
            }
            AdType.PaidPackRewarded -> {
                rewardedPaidPack
            }
            AdType.ExpandPatternRewarded -> {
                rewardedExpandPattern
            }
            AdType.ExitMainActivity -> {
                interstitialExitMain
            }
            AdType.ReturnToPack -> {
                interstitialReturnToPack
            }
            AdType.GetGiftPack -> {
                interstitialGetGiftPack
            }
            AdType.TutorialEnd -> {
                interstitialTutorialEnd
            }
            AdType.SaveRecord -> {
                interstitialSaveRecord
            }
            AdType.BannerMenu -> {
                bannerMenu
            }
            AdType.BannerMain -> {
                bannerMain
            }
        }
    }


    /**
     * Set by YandexInitializer once the SDK is initialised; isInitialized() reports it.
     */
    var enabled: Boolean = false

    override fun isInitialized(): Boolean {
        return enabled
    }


    /**
     * Uses the application context rather than the activity. bannerAd is handed unchanged to the
     * initializer.
     */
    override fun loadAds(activity: Activity, bannerAd: () -> Unit) {
        activity.runOnUiThread(YandexInitializer(activity.applicationContext, this, bannerAd))
    }

    /**
     * The loaded check happens here, so an already-loaded ad never reaches the holder's load and
     * its stored load callback. A null callback is allowed on both paths.
     */
    override fun load(type: AdType, activity: Activity, callback: Callback?) {
            val ad = getAd(type)
        if (ad.isLoaded()) {
            callback?.invoke(true)
        } else {
            ad.load(activity, callback)
        }
    }

    /**
     * A call on an unloaded ad takes two passes: the else branch loads, and a true result
     * re-enters show, which then takes this branch.
     */
    override fun show(type: AdType, activity: Activity, callback: Callback) {
        val ad = getAd(type)
        if (ad.isLoaded()) {
            when (type) {
                AdType.Rewarded -> rewardedMain.show(activity, callback)
                AdType.PaidPackRewarded -> rewardedPaidPack.show(activity, callback)
                AdType.ExpandPatternRewarded -> rewardedExpandPattern.show(activity, callback)
                // Interstitials get a wrapper around the caller's callback, while the three
                // rewarded types pass it through unchanged.
                AdType.ExitMainActivity -> interstitialExitMain.show(
                    activity,
                    AnalyticsCallbackWrapper(activity, callback, 6)
                )
                AdType.ReturnToPack -> interstitialReturnToPack.show(
                    activity,
                    AnalyticsCallbackWrapper(activity, callback, 7)
                )
                AdType.GetGiftPack -> interstitialGetGiftPack.show(
                    activity,
                    AnalyticsCallbackWrapper(activity, callback, 8)
                )
                AdType.TutorialEnd -> interstitialTutorialEnd.show(
                    activity,
                    AnalyticsCallbackWrapper(activity, callback, 5)
                )
                AdType.SaveRecord -> interstitialSaveRecord.show(
                    activity,
                    AnalyticsCallbackWrapper(activity, callback, 9)
                )
                // The banner branches never invoke callback, so the caller hears nothing back for
                // banner types.
                AdType.BannerMenu -> {
                    bannerMenu.getAdView(activity).apply {
                        if (visibility != View.VISIBLE) visibility = View.VISIBLE
                    }
                }

                AdType.BannerMain -> {
                    bannerMain.getAdView(activity).apply {
                        if (visibility != View.VISIBLE) visibility = View.VISIBLE
                    }
                }
            }
        } else {
            // If the ad is not loaded, it is loaded first; a loaded ad is then shown, a failed load
            // reports false.
            load(type, activity, { loaded -> if (loaded) show(type, activity, callback) else callback(false) })
        }
    }
}
