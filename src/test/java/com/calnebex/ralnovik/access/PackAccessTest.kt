/*
 * Robolectric tests that build each screen from an intent, click its views and run the main looper
 * until background work has posted back, then check the pack's paidState, the next started
 * activity, whether the screen is finishing and the BillingClient log lines. idleUntil is the
 * shared wait, and storeReports plays the store's side of a purchase.
 */
package com.calnebex.ralnovik.access

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.ads2.AdsRouter
import app.billing.AppPrefs
import app.billing.PackCatalog
import app.pack.AdStatus
import com.android.billingclient.api.BillingClient
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.touch
import com.calnebex.ralnovik.activities.AboutActivity
import com.calnebex.ralnovik.activities.AdPack
import com.calnebex.ralnovik.activities.DownloadPack
import com.calnebex.ralnovik.activities.PaidPack
import com.calnebex.ralnovik.activities.PremiumActivity
import com.calnebex.ralnovik.activities.PremiumSaleActivity
import com.calnebex.ralnovik.components.SelectorLinearLayout
import com.calnebex.ralnovik.components.packview.PackView
import model.BillingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import packserver.PackServer
import java.io.File

/**
 * AdPack, PaidPack, Premium and PremiumSaleActivity: the pack
 * access screens on the ad and billing stand-ins. The catalogue, billing and ad objects are process-wide, so each
 * test sets the state it needs and @After puts it back.
 */
@RunWith(RobolectricTestRunner::class)
class PackAccessTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        // Online, with Google Play services present: the AdMob route.
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // INTERNET on the active network's capabilities makes connectivity checks find the device
        // online.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        // Installing a package named com.google.android.gms makes Play services appear present.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        // Cleared here and again in restore, so no test sees the value an earlier one left.
        AdsRouter.checked = false
        // The store: connected, product details loaded, nothing bought.
        BillingClient.clearTestPurchases()
        billing.premium.setPurchased(false)
        // The manager is process-wide; when an earlier test left it ready, connecting again is
        // skipped, and connected is set before connect is called.
        if (!billing.readyState.value) {
            billing.networkCallback.connected = true
            billing.connect()
        }
        // Waits up to idleUntil's 5 s for the premium product and Sun Road's details; if they
        // never come, the wait just ends and the price asserts fail.
        idleUntil { billing.premium.productDetails.value != null && PackCatalog.findPack("Sun Road").billing().productState.details != null }
        // A last reward time of 0 keeps one test's rewarded ad from carrying its cooldown into the
        // next.
        AppPrefs.lastRewardTime.value = 0L
    }

    private val billing get() = BillingManager.instance

    /** Puts back what the tests changed in the shared catalogue and store. */
    @After
    fun restore() {
        BillingClient.clearTestPurchases()
        billing.premium.setPurchased(false)
        // The four paid packs the tests touch go back to PAID with no purchase, the two ad packs
        // to AD.
        for (name in listOf("Sun Road", "Razor", "Beta", "Pixel")) {
            PackCatalog.findPack(name).billing().purchase.setPurchased(false)
            PackCatalog.findPack(name).paidState.value = AdStatus.PAID
        }
        for (name in listOf("Ambition", "Escape")) PackCatalog.findPack(name).paidState.value = AdStatus.AD
        AdsRouter.checked = false
    }

    /** The store holds what the user owns (as after a purchase) and drops its connection: the app connects again and reads it. */
    private fun storeReports(productId: String, type: String) {
        BillingClient.addTestPurchase(productId, type)
        // The purchase is added before the connections drop, so it is there for the read that
        // follows the reconnect.
        BillingClient.disconnectAllForTest()
    }

    /** Runs the main looper until [done] holds (background work posts back to it). */
    private fun idleUntil(done: () -> Boolean) {
        // A wall-clock limit of 5 s: the loop gives up when it passes even if done never holds,
        // leaving the caller's assert to report it.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user taps the pack's tile (a PackView on a screen of the app): the intent of the screen it opens. */
    private fun tapTile(name: String): Intent {
        val host = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val tile = PackView(host)
        tile.pack = PackCatalog.findPack(name)
        tile.performClick()
        // Robolectric records started activities instead of launching them; this is the intent the
        // tap produced, or null if none.
        return shadowOf(host).nextStartedActivity
    }

    /**
     * Builds the screen's intent directly, with the pack, isTutorial false and placement and
     * currency extras, for tests that skip the tile tap.
     */
    private fun packIntent(type: Class<*>, pack: String) = Intent(app, type).putExtra("pack", pack)
        .putExtra("isTutorial", false).putExtra("open_placement", "test").putExtra("open_currency", "none")

    @Test
    fun rewardedAdUnlocksAdPackAndOpensIt() {
        val pack = PackCatalog.findPack("Ambition")
        pack.paidState.value = AdStatus.AD
        val controller = Robolectric.buildActivity(AdPack::class.java, tapTile("Ambition")).setup()
        val activity = controller.get()
        assertEquals("92 BPM", activity.findViewById<TextView>(R.id.title_view).text.toString())
        assertEquals("Lo-Fi", activity.findViewById<TextView>(R.id.size_view).text.toString())
        // The top frame starts the rewarded ad; the wait ends when the reward turns the pack FREE.
        activity.findViewById<View>(R.id.top_frame).performClick()
        idleUntil { pack.paidState.value == AdStatus.FREE }
        assertEquals(AdStatus.FREE, pack.paidState.value)
        // Back from the full-screen ad: the pack opens (download first) and the offer closes.
        controller.pause().resume()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(DownloadPack::class.java.name, next.component!!.className)
        assertEquals("Ambition", next.getStringExtra("pack"))
        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun paidPackShowsPriceAndUnpaidPurchaseStaysLocked() {
        val pack = PackCatalog.findPack("Sun Road")
        pack.paidState.value = AdStatus.PAID
        val activity = Robolectric.buildActivity(PaidPack::class.java, tapTile("Sun Road")).setup().get()
        // endsWith allows text before the price; $1.99 comes from Sun Road's product details
        // loaded in @Before.
        assertTrue(activity.findViewById<TextView>(R.id.price_text).text.endsWith("$1.99"))
        activity.findViewById<View>(R.id.download_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The store answers without a purchase: still PAID, the screen stays, nothing opens.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").any { it.msg.startsWith("launchBillingFlow sun_road") })
        // With no purchase reported the pack stays PAID, the screen stays open and nothing was
        // started.
        assertEquals(AdStatus.PAID, pack.paidState.value)
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun purchaseOfAPackOfTheFetchedCatalogueOpensIt() {
        // The catalogue the last fetch saved (the pack server's, which lists Sun Road twice, PAID).
        File(app.filesDir, "PackBase.json").writeText(File(PackServer.defaultRoot(), "packs/PackBase.json").readText())
        // PackCatalog now holds the copied file's entries, so the asserts check that the purchase
        // reaches the Sun Road that findPack returns from them.
        PackCatalog.loadPacks(app)
        val activity = Robolectric.buildActivity(PaidPack::class.java, tapTile("Sun Road")).setup().get()
        activity.findViewById<View>(R.id.download_button).performClick()
        // The click launches the flow first; the store reports the purchase only after, as on the
        // way back from its sheet.
        storeReports("sun_road", BillingClient.ProductType.INAPP)
        // Finishing marks the purchase as handled: the screen has started DownloadPack and closed.
        idleUntil { activity.isFinishing }
        assertEquals(AdStatus.BOUGHT, PackCatalog.findPack("Sun Road").paidState.value)
        assertEquals(DownloadPack::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun lastCountedRewardedAdUnlocksPaidPack() {
        val pack = PackCatalog.findPack("Beta")
        pack.paidState.value = AdStatus.PAID
        // One short of the maximum, so the next rewarded ad is the last one counted: with a
        // maximum of 5, the count goes from 4 to 5 and the pack unlocks.
        AppPrefs.setAdsNumber(app, "Beta", PaidPack.maxRewardCount - 1)
        val activity = Robolectric.buildActivity(PaidPack::class.java, packIntent(PaidPack::class.java, "Beta")).setup().get()
        // No store purchase is added in this test; the unlock comes from the rewarded ad being
        // counted.
        activity.findViewById<View>(R.id.buy_button).performClick()
        idleUntil { activity.isFinishing }
        assertEquals(AdStatus.BOUGHT, pack.paidState.value)
        assertEquals(DownloadPack::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The count may be stored after the screen has already finished, so it gets its own wait.
        idleUntil { AppPrefs.getAdsNumber(app, "Beta") == PaidPack.maxRewardCount }
        assertEquals(PaidPack.maxRewardCount, AppPrefs.getAdsNumber(app, "Beta"))
    }

    @Test
    fun rewardedAdCountsOneAndStartsTheCooldownCountdown() {
        val pack = PackCatalog.findPack("Pixel")
        pack.paidState.value = AdStatus.PAID
        AppPrefs.setAdsNumber(app, "Pixel", 0)
        val controller = Robolectric.buildActivity(PaidPack::class.java, packIntent(PaidPack::class.java, "Pixel")).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.buy_button).performClick()
        idleUntil { activity.rewardCount == 1 }
        // The reward text's last word is count/maximum, such as 1/5 when the maximum is 5.
        assertEquals("1/${PaidPack.maxRewardCount}", activity.findViewById<TextView>(R.id.reward_text).text.split(" ").last())
        // Within 45 minutes no other ad is offered and the countdown shows the time left.
        activity.findViewById<View>(R.id.buy_button).performClick()
        // The second tap comes within the cooldown; pausing and resuming returns the screen to the
        // foreground, where the countdown is read.
        controller.pause().resume()
        // Waits for the countdown to read 00:4, minutes in the forties of the 45-minute cooldown.
        idleUntil { activity.findViewById<TextView>(R.id.subtitle).text.startsWith("00:4") }
        assertEquals(1, activity.rewardCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lock_icon).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.subtitle).text.matches(Regex("00:4[0-4]:\\d\\d")))
        assertEquals(AdStatus.PAID, pack.paidState.value)
    }

    @Test
    fun rewardDialogOpensPremiumWithPlanPrices() {
        PackCatalog.findPack("Escape").paidState.value = AdStatus.AD
        val adPack = Robolectric.buildActivity(AdPack::class.java, packIntent(AdPack::class.java, "Escape")).setup().get()
        // The bottom frame opens PremiumActivity rather than an ad; its intent builds that screen
        // next.
        adPack.findViewById<View>(R.id.bottom_frame).performClick()
        val next = shadowOf(adPack).nextStartedActivity
        assertEquals(PremiumActivity::class.java.name, next.component!!.className)
        val premium = Robolectric.buildActivity(PremiumActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The three prices come from the premium product's details: $29.99 in the main subtext,
        // $4.99 and $1.99 in the other two fields.
        assertTrue(premium.findViewById<TextView>(R.id.price_subtext).text.startsWith("$29.99"))
        assertEquals(View.VISIBLE, premium.findViewById<View>(R.id.price_subtext).visibility)
        assertEquals("$4.99", premium.findViewById<TextView>(R.id.secondary_price_text).text.toString())
        assertEquals("$1.99", premium.findViewById<TextView>(R.id.tertiary_price_text).text.toString())
        val pay = premium.findViewById<TextView>(R.id.continue_button)
        assertTrue(pay.text.contains("$29.99 per year"))
        assertEquals(View.VISIBLE, pay.visibility)
    }

    @Test
    fun subscribeLaunchesBillingWithOfferTokenAndUnpaidStaysFree() {
        val premium = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        premium.findViewById<View>(R.id.continue_button).performClick()
        // The launch may follow background work, so its log line is awaited; the exact line then
        // checks the offer token passed.
        idleUntil { ShadowLog.getLogsForTag("BillingClient").any { it.msg.startsWith("launchBillingFlow premium") } }
        assertTrue(ShadowLog.getLogsForTag("BillingClient").any { it.msg == "launchBillingFlow premium offerToken=premium-yearly-trial-token" })
        assertFalse(billing.isPremium())
        assertFalse(premium.isFinishing)
    }

    @Test
    fun choosingTheMonthlyPlanPricesAndBuysIt() {
        val premium = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        val plans = premium.findViewById<SelectorLinearLayout>(R.id.plan_selector)
        // touch goes through the window's dispatch, so the selector takes it as a real tap on its
        // second child, the monthly plan.
        touch(premium, plans.getChildAt(1))
        assertTrue(premium.findViewById<TextView>(R.id.continue_button).text.contains("$4.99 per month"))
        premium.findViewById<View>(R.id.continue_button).performClick()
        idleUntil { ShadowLog.getLogsForTag("BillingClient").any { it.msg.startsWith("launchBillingFlow premium") } }
        assertTrue(ShadowLog.getLogsForTag("BillingClient").any { it.msg == "launchBillingFlow premium offerToken=premium-monthly-token" })
    }

    @Test
    fun subscribingFromTheRewardDialogClosesPremiumAndOpensTheAdPack() {
        PackCatalog.findPack("Ambition").paidState.value = AdStatus.AD
        val adPack = Robolectric.buildActivity(AdPack::class.java, packIntent(AdPack::class.java, "Ambition")).setup()
        adPack.get().findViewById<View>(R.id.bottom_frame).performClick()
        // Pausing the offer plays it going behind the premium screen it just started.
        adPack.pause()
        val premium = Robolectric.buildActivity(PremiumActivity::class.java, shadowOf(adPack.get()).nextStartedActivity).setup()
        storeReports("premium", BillingClient.ProductType.SUBS)
        idleUntil { billing.isPremium() }
        // Back from the store's sheet: the premium screen closes, and the offer behind it opens the pack.
        premium.pause().resume()
        assertTrue(premium.get().isFinishing)
        // On its resume the offer sees premium, starts DownloadPack and finishes.
        adPack.resume()
        assertEquals(DownloadPack::class.java.name, shadowOf(adPack.get()).nextStartedActivity.component!!.className)
        assertTrue(adPack.get().isFinishing)
    }

    @Test
    fun premiumSaleShowsSalePricesAndCountdownAndSubscribes() {
        val sale = Robolectric.buildActivity(PremiumSaleActivity::class.java).setup().get()
        val timer = sale.findViewById<TextView>(R.id.sale_timer)
        idleUntil { timer.text.startsWith("01:00") }
        assertEquals("$29.99", sale.findViewById<TextView>(R.id.sale_price).text.toString())
        // $59.88 is twelve months at $4.99, and $29.99 is about half of it, matching the -50%
        // label.
        assertEquals("$59.88", sale.findViewById<TextView>(R.id.sale_year_price).text.toString())
        assertEquals("-50%", sale.findViewById<TextView>(R.id.sale_discount).text.toString())
        sale.findViewById<View>(R.id.sale_subscribe).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The sale uses the yearly offer token without trial, unlike the trial token of the
        // default premium screen.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").any { it.msg == "launchBillingFlow premium offerToken=premium-yearly-token" })
        assertFalse(billing.isPremium())
        assertFalse(sale.isFinishing)
    }
}
