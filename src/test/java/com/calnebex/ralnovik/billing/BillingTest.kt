package com.calnebex.ralnovik.billing

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import androidx.datastore.preferences.protobuf.w0_2
import app.billing.AppPrefs
import app.billing.AppUtils
import app.core2.CrashHandler
import app.pack.AdStatus
import com.android.billingclient.api.BillingClient
import com.calnebex.ralnovik.activities.PremiumActivity
import com.calnebex.ralnovik.activities.StartupActivity
import com.calnebex.ralnovik.ext.Pack
import model.BillingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess

/** Billing and premium state, crash reporting and the reward cipher, through the app's code. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The device is online and the system tells the app's billing so (its network callback). */
    private fun goOnline(): BillingManager {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        val billing = w0_2.i().billing
        billing.networkCallback.onAvailable(manager.activeNetwork)
        idle()
        return billing
    }

    private val screens = mutableListOf<ActivityController<*>>()

    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().also { screens += it }.get()

    @After
    fun tearDown() {
        // Close what the test opened, so no screen of this test stays current for the next ones.
        screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // The billing manager lives for the whole test process: leave it unpaid for the next tests.
        BillingClient.clearTestPurchases()
        w0_2.i().billing.purchaseIds.clear()
        w0_2.i().billing.premium.setPurchased(false)
        idle()
    }

    @Test
    fun premiumFollowsTheStorePurchase() {
        goOnline()
        assertFalse(w0_2.q())

        // The user bought premium elsewhere; the app hears of it when its billing connection is made again.
        val purchase = BillingClient.addTestPurchase(BillingManager.PREMIUM_ID, BillingClient.ProductType.SUBS)
        BillingClient.disconnectAllForTest()
        idle()

        assertTrue(purchase.isAcknowledged)
        assertTrue(w0_2.q())
        // A premium user's premium screen closes at once.
        val screen = open(PremiumActivity::class.java)
        idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun cachedPremiumCountsOfflineForThreeDaysOnly() {
        val day = 24 * 60 * 60 * 1000L
        val verified = System.currentTimeMillis() - 2 * day
        val memo = app.getSharedPreferences("memo", Context.MODE_PRIVATE)
        memo.edit().putBoolean("premium_purchase", true).putLong("premium_latestVerifyTime", verified)
            .putLong("premium_purchaseTime", verified - 30 * day).commit()
        // The app starts offline: the billing manager it makes restores the cached purchase.
        val restored = BillingManager(app)
        assertTrue(restored.isPremium())
        assertEquals(verified, restored.premium.latestVerifyTime)

        memo.edit().putLong("premium_latestVerifyTime", System.currentTimeMillis() - 4 * day).commit()
        assertFalse(BillingManager(app).isPremium())
        memo.edit().clear().commit()
    }

    @Test
    fun crashIsReportedAndTheAppRestarts() {
        CrashHandler().uncaughtException(Thread.currentThread(), IllegalStateException("crash"))
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").any { it.throwable?.message == "crash" })
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(StartupActivity::class.java.name, restart.component?.className)
        assertTrue(restart.getBooleanExtra("crash", false))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun rewardIsKeptEncryptedAndUnlocksOnlyItsPaidPack() {
        val rewarded = Pack("Rewarded", "Test", 1, AdStatus.PAID)
        val unpaid = Pack("Unpaid", "Test", 1, AdStatus.PAID)
        AppPrefs.postEvent(app, rewarded.name)
        idle()

        val stored = AppPrefs.getPreferences(app).getStringSet("reward_packs", null)!!
        assertFalse(stored.contains(rewarded.name))
        assertTrue(stored.any { AppUtils.decrypt(app, it) == rewarded.name })
        rewarded.updatePurchaseState(app)
        unpaid.updatePurchaseState(app)
        assertEquals(AdStatus.BOUGHT, rewarded.paidState.value)
        assertEquals(AdStatus.PAID, unpaid.paidState.value)
    }
}
