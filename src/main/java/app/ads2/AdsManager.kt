package app.ads2

import android.app.Activity
import android.view.View
import app.banner.BannerAd
import app.callbacks.Callback
import app.callbacks.Function0Action
import app.tasks.AdShowTask
import com.facebook.appevents.i_2
import com.monetization.ads.mediation.banner.f_2

class AdsManager : i_2() {
    /**
     * Each holder takes a live unit id and a demo id. Holders of the same format share one demo
     * id.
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
     * Each AdType maps to one fixed holder, so requests for the same type share its loaded ad and
     * state. The when has no else branch, so a new AdType must be mapped before this compiles.
     */
    override fun j(type: AdType): Ad {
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
     * This starts as false; n() returns it unchanged.
     */
    var enabled: Boolean = false

    override fun n(): Boolean {
        return enabled
    }


    override fun l(activity: Activity, bannerAd: Function0Action) {
        // Any Function0Action that is not a BannerAd throws a ClassCastException here.
        activity.runOnUiThread(f_2(activity, this, bannerAd as BannerAd, 5))
    }

    /**
     * If the ad is already loaded, success is reported without reloading. Otherwise load invokes
     * the callback itself.
     */
    override fun p(type: AdType, activity: Activity, callback: Callback) {
            val ad = j(type)
        if (ad.isLoaded) {
            callback.invoke(true)
        } else {
            ad.load(activity, callback)
        }
    }

    /**
     * Rewarded holders receive the caller's callback directly. Interstitials receive it wrapped in
     * an AdResultCallback along with a per-type number.
     */
    override fun u(type: AdType, activity: Activity, callback: Callback) {
        val ad = j(type)
        if (ad.isLoaded) {
            when (type) {
                AdType.Rewarded -> rewardedMain.show(activity, callback)
                AdType.PaidPackRewarded -> rewardedPaidPack.show(activity, callback)
                AdType.ExpandPatternRewarded -> rewardedExpandPattern.show(activity, callback)
                AdType.ExitMainActivity -> interstitialExitMain.show(
                    activity,
                    AdResultCallback(activity, callback, 6)
                )
                AdType.ReturnToPack -> interstitialReturnToPack.show(
                    activity,
                    AdResultCallback(activity, callback, 7)
                )
                AdType.GetGiftPack -> interstitialGetGiftPack.show(
                    activity,
                    AdResultCallback(activity, callback, 8)
                )
                AdType.TutorialEnd -> interstitialTutorialEnd.show(
                    activity,
                    AdResultCallback(activity, callback, 5)
                )
                AdType.SaveRecord -> interstitialSaveRecord.show(
                    activity,
                    AdResultCallback(activity, callback, 9)
                )
                // For banners, the view is only made visible. The callback is not invoked on this
                // path.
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
            // If the ad is not loaded, it is loaded first with an AdShowTask as the load callback.
            // The caller's callback travels inside that task and is not called here.
            p(type, activity, AdShowTask(this, type, activity, callback, 2))
        }
    }
}
