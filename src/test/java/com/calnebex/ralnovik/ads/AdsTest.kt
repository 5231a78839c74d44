package com.calnebex.ralnovik.ads

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.AdBannerBase
import app.ads2.AdManager
import app.ads2.AdMobInterstitial
import app.ads2.AdMobRewarded
import app.ads2.AdType
import app.ads2.AdsManager
import app.ads2.AdsRouter
import app.ads2.InterstitialAdHolder
import app.ads2.RewardedAdHolder
import app.billing.AppPrefs
import com.calnebex.core.CalnebexActivity
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.AdLoadingActivity
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.activities.MenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.google.android.gms.ads.rewarded.RewardedAd as AdMobRewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAd as YandexRewardedAd

/**
 * Ads through AdsRouter on both routes: AdMob where Google Play services are installed, Yandex where they are not
 * (DeviceUtils.isYandexTarget). The stand-ins load, show, close and reward on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A fresh process: no route chosen, SDKs not initialised, no ad held, no interstitial shown yet; online. Also
     * after each test, so that the ad state of these tests does not reach other test classes.
     */
    @Before
    @After
    fun freshProcess() {
        CalnebexActivity.activeInstance = null
        AdsRouter.checked = false
        val admob = AdsRouter.providers[0] as AdManager
        val yandex = AdsRouter.providers[1] as AdsManager
        admob.initialized = false
        yandex.enabled = false
        for (type in AdType.values()) {
            for (ad in listOf(admob.getAd(type), yandex.getAd(type))) {
                ad.loadCallback = null
                ad.showCallback = null
                when (ad) {
                    is AdBannerBase -> ad.destroy()
                    is AdMobInterstitial -> { ad.interstitialAd = null; ad.loading = false }
                    is AdMobRewarded -> { ad.rewardedAd = null; ad.loading = false }
                    is InterstitialAdHolder -> { ad.ad = null; ad.loading = false }
                    is RewardedAdHolder -> { ad.ad = null; ad.loading = false }
                }
            }
        }
        AdMobRewardedAd.closeBeforeReward = false
        YandexRewardedAd.closeBeforeReward = false
        AppPrefs.lastShowTime.value = 0L
        MainActivity.exitAdPending = false
        MainActivity.openedFromMain = false
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        ShadowLog.clear()
    }

    /** The AdMob route: Google Play services installed. Without this call the device is a Yandex target. */
    private fun installPlayServices() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun analytics(): List<String> = ShadowLog.getLogsForTag("Analytics").map { it.msg }

    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get().also { idle() }

    /** The expand-pattern screen shows a rewarded ad; the reward makes it finish with RESULT_OK. */
    private fun rewardedAdReachesTheScreen(yandex: Boolean) {
        val activity = start(AdLoadingActivity::class.java)
        assertEquals(yandex, AdsRouter.shouldUseYandex())
        assertTrue(activity.rewarded)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(analytics().contains("ad_rewarded_showed"))
    }

    @Test
    fun rewardedAdOnAdMobRouteReachesTheScreen() {
        installPlayServices()
        rewardedAdReachesTheScreen(yandex = false)
    }

    @Test
    fun rewardedAdOnYandexRouteReachesTheScreen() = rewardedAdReachesTheScreen(yandex = true)

    /** Closing a rewarded ad before its reward answers false. */
    @Test
    fun rewardedAdClosedBeforeRewardReportsFalse() {
        for (yandex in listOf(true, false)) {
            if (!yandex) installPlayServices()
            AdsRouter.checked = false
            val activity = start(MenuActivity::class.java)
            assertEquals(yandex, AdsRouter.shouldUseYandex())
            val results = mutableListOf<Boolean>()
            AdsRouter.show(AdType.Rewarded, activity) { results += it }
            idle() // loaded and held
            if (yandex) YandexRewardedAd.closeBeforeReward = true else AdMobRewardedAd.closeBeforeReward = true
            AdsRouter.show(AdType.Rewarded, activity) { results += it }
            idle()
            assertEquals(listOf(true, false), results)
        }
    }

    /** Leaving the launchpad shows the exit interstitial on the menu; it is logged under its placement. */
    private fun exitInterstitialShowsOnTheMenu(yandex: Boolean, placement: String) {
        MainActivity.exitAdPending = true
        start(MenuActivity::class.java)
        assertEquals(yandex, AdsRouter.shouldUseYandex())
        assertFalse(MainActivity.exitAdPending)
        assertTrue(AppPrefs.lastShowTime.value > 0L)
        assertTrue(analytics().toString(), analytics().contains("ad_interstitial_showed placement=$placement"))
    }

    @Test
    fun exitInterstitialOnAdMobRoute() {
        installPlayServices()
        exitInterstitialShowsOnTheMenu(yandex = false, placement = "exit_pack_admob")
    }

    @Test
    fun exitInterstitialOnYandexRoute() = exitInterstitialShowsOnTheMenu(yandex = true, placement = "exit_pack_yandex")

    /** The menu banner sits in the menu's bottom banner slot, loaded and visible, as a view labelled "Ad". */
    private fun bannerShowsInTheMenuSlot() {
        val menu = start(MenuActivity::class.java)
        val banner = AdsRouter.getAd(AdType.BannerMenu) as AdBannerBase
        val view = banner.getView(menu)
        assertTrue(banner.isShown())
        assertEquals(View.VISIBLE, view.visibility)
        var parent = view.parent as View
        while (parent.id != R.id.tutorial) parent = parent.parent as View
        assertTrue(parent === menu.getTutorialLayout())
        assertEquals("Ad", ((view as ViewGroup).getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun bannerInMenuSlotOnAdMobRoute() {
        installPlayServices()
        bannerShowsInTheMenuSlot()
    }

    @Test
    fun bannerInMenuSlotOnYandexRoute() = bannerShowsInTheMenuSlot()

    /** No interstitial within 60 s of the last one: the caller hears false, nothing is logged. */
    @Test
    fun interstitialCapOfSixtySeconds() {
        for (yandex in listOf(true, false)) {
            if (!yandex) installPlayServices()
            AdsRouter.checked = false
            AppPrefs.lastShowTime.value = 0L
            val activity = start(MenuActivity::class.java)
            ShadowLog.clear()
            val results = mutableListOf<Boolean>()
            AdsRouter.show(AdType.SaveRecord, activity) { results += it }
            idle()
            AdsRouter.show(AdType.SaveRecord, activity) { results += it }
            idle()
            AppPrefs.lastShowTime.value -= 61_000L // the last interstitial was a minute ago
            AdsRouter.show(AdType.SaveRecord, activity) { results += it }
            idle()
            assertEquals(listOf(true, false, true), results)
            assertEquals(2, analytics().count { it.startsWith("ad_interstitial_showed") })
        }
    }

    /** Each interstitial placement logs its own placement name on each route. */
    @Test
    fun perPlacementAnalyticsEvents() {
        val placements = mapOf(
            AdType.ExitMainActivity to listOf("exit_pack_admob", "exit_pack_yandex"),
            AdType.ReturnToPack to listOf("return_to_pack_admob", "return_to_pack_yandex"),
            AdType.TutorialEnd to listOf("tutorial_end", "tutorial_end"),
            AdType.SaveRecord to listOf("save_record", "save_record"),
            AdType.GetGiftPack to listOf("get_gift_pack", "get_gift_pack"),
        )
        for (yandex in listOf(true, false)) {
            if (!yandex) installPlayServices()
            AdsRouter.checked = false
            val activity = start(MenuActivity::class.java)
            for ((type, names) in placements) {
                AppPrefs.lastShowTime.value = 0L
                ShadowLog.clear()
                AdsRouter.show(type, activity) {}
                idle()
                assertEquals(type.name, listOf("ad_interstitial_showed placement=${names[if (yandex) 1 else 0]}"),
                    analytics().filter { it.startsWith("ad_interstitial") })
            }
        }
    }
}
