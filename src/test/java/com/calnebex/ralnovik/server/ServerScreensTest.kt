/*
 * Robolectric tests that start the network, promo code and promo code control screens directly and
 * check what they show against a PackServer. The server object lives in the companion, so all
 * tests share it, and it is stopped once after the class. Before each test, the value returned by
 * server.start(0) is put in the ralnovik.server system property, and w0_2.n() is called before any
 * screen is built. waitFor runs the main looper while polling a condition for up to 10 s. enter
 * uses waitFor to type a code, click a button and return the result text, which several tests
 * compare.
 */
package com.calnebex.ralnovik.server

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.datastore.preferences.protobuf.w0_2
import androidx.recyclerview.widget.RecyclerView
import app.billing.AppPrefs
import app.billing.PackCatalog
import app.pack.AdStatus
import com.calnebex.ralnovik.R
import com.calnebex.server.activities.NetworkActivity
import com.calnebex.server.activities.PromocodesActivity
import com.calnebex.server.activities.PromocodesControlActivity
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import packserver.PackServer
import java.net.ServerSocket

/** The server screens, started directly as the host would, against the pack server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerScreensTest {
    companion object {
        // One stand-in for the class: the app keeps its first server session (w0_2.n()) for the process
        val server = PackServer(PackServer.defaultRoot())

        @JvmStatic
        @AfterClass
        fun stopServer() {
            // Runs once after every test in the class, so the shared server is stopped only when
            // no screen needs it any more.
            server.stop()
            // Cleared so that test classes run later in the same JVM do not read the address of a
            // stopped server.
            System.clearProperty("ralnovik.server")
        }
    }

    @Before
    fun setUp() {
        // The property is set before each test builds its screens.
        System.setProperty("ralnovik.server", server.start(0))
        w0_2.n() // the app's server session: the screens' state
    }

    @After
    fun tearDown() {
        // Only the network test sets ralnovik.dns; clearing it after each test keeps that two-host
        // list out of the tests that follow.
        System.clearProperty("ralnovik.dns")
    }

    /**
     * Polls until the condition holds or 10 s pass, then asserts the condition once more; on
     * failure the message is what().toString(), which is "null" with the default lambda.
     */
    private fun waitFor(what: () -> Any? = { null }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Tasks posted to the main looper run only when the test thread idles it, so without
            // this, results posted there would never show and every wait would time out; the 20 ms
            // sleep gives background threads time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(what().toString(), condition())
    }

    /** Types [code] into a started promo code screen, clicks [button] and waits for the shown result. */
    private fun enter(screen: PromocodesActivity, code: String, button: Int): String {
        val result = screen.findViewById<TextView>(R.id.promocode_result)
        val before = result.text.toString()
        screen.findViewById<EditText>(R.id.promocode_input).setText(code)
        screen.findViewById<View>(button).performClick()
        waitFor { result.visibility == View.VISIBLE && result.text.toString() != before }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.promocode_hint).visibility)
        return result.text.toString()
    }

    @Test
    fun networkScreenReportsTheStandInServer() {
        val host = "127.0.0.1:" + server.port
        // ServerSocket(0) takes a free port, and use closes it at once, so nothing listens there
        // and the second DNS entry must fail to connect.
        val closed = ServerSocket(0).use { it.localPort }
        // Two comma-separated entries, in order: the live server first, then the closed port.
        System.setProperty("ralnovik.dns", "$host,127.0.0.1:$closed")
        val screen = Robolectric.buildActivity(NetworkActivity::class.java).setup().get()

        val call = screen.findViewById<TextView>(R.id.test_call_text)
        // The screen's test call is done only once its text starts with an HTTP status of 200.
        waitFor({ call.text }) { call.text.startsWith("200 ") }
        assertTrue(call.text.contains("http://$host/api_v2/test.html"))
        val dns = screen.findViewById<TextView>(R.id.dns_test)
        // One line per DNS entry, in the order given at 83.
        waitFor { dns.text.lines().size == 2 }
        assertTrue(dns.text.lines()[0], Regex("$host: \\d+ ms").matches(dns.text.lines()[0]))
        assertTrue(dns.text.lines()[1].startsWith("127.0.0.1:$closed: failed"))
        assertTrue(screen.findViewById<TextView>(R.id.country_text).text.startsWith("country: "))
        val ips = screen.findViewById<RecyclerView>(R.id.ips_recycler)
        // Only the loopback address is expected in the IP list.
        waitFor { ips.childCount == 1 }
        assertEquals("127.0.0.1", (ips.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun goodCodeIsAppliedAndUnlocksItsPack() {
        val screen = Robolectric.buildActivity(PromocodesActivity::class.java).setup().get()
        val apply = screen.findViewById<Button>(R.id.promocode_apply)
        // Apply starts disabled before any code is entered.
        assertFalse(apply.isEnabled)
        val sunRoad = PackCatalog.findPack("Sun Road")
        // The pack starts as PAID, so the BOUGHT check below shows that the promo code changed its
        // state.
        assertEquals(AdStatus.PAID, sunRoad.paidState.value)

        assertEquals("Promo code 102030 applied: Sun Road", enter(screen, "102030", R.id.promocode_apply))
        // After a result is shown, Apply is enabled again.
        assertTrue(apply.isEnabled)
        assertEquals(AdStatus.BOUGHT, sunRoad.paidState.value)
        // Runs work that the apply posted to the main looper before the reward is read from
        // AppPrefs.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppPrefs.hasReward(screen, "Sun Road"))
    }

    @Test
    fun badCodeIsRefusedAndCheckingGrantsNothing() {
        // A snapshot taken before any code is entered, so the check at 122 proves that neither the
        // refused code nor the submit changed the store.
        val applied = w0_2.n().store.value
        val screen = Robolectric.buildActivity(PromocodesActivity::class.java).setup().get()
        assertEquals("Promo code 111111 is not valid", enter(screen, "111111", R.id.promocode_apply))
        // Check (submit) only reports what a good code gives
        assertEquals("Promo code 405060 gives: Ambition, Sun Road", enter(screen, "405060", R.id.promocode_submit))
        // The Ambition pack offered by 405060 stays AD, so submitting a code grants no pack.
        assertEquals(AdStatus.AD, PackCatalog.findPack("Ambition").paidState.value)
        assertEquals(applied, w0_2.n().store.value)
        // No code: the hint comes back
        screen.findViewById<EditText>(R.id.promocode_input).setText("")
        // There is no wait here: the hint and result visibility are asserted right after the
        // click, so an empty input must be handled on the click itself.
        screen.findViewById<View>(R.id.promocode_submit).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.promocode_hint).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.promocode_result).visibility)
    }

    @Test
    fun controlScreenAddsACodeAndListsTheAppliedCodes() {
        val control = Robolectric.buildActivity(PromocodesControlActivity::class.java).setup().get()
        val list = control.findViewById<RecyclerView>(R.id.promocodes_recycler)
        // The control list starts with no codes.
        assertEquals(0, list.adapter!!.itemCount)
        control.findViewById<View>(R.id.promocodes_create).performClick()
        // The started intent is reused at 139, so the promo code screen gets whatever the control
        // screen put in it.
        val next = shadowOf(control).nextStartedActivity
        assertEquals(PromocodesActivity::class.java.name, next.component!!.className)

        val screen = Robolectric.buildActivity(PromocodesActivity::class.java, next).setup().get()
        enter(screen, "777777", R.id.promocode_apply)
        screen.findViewById<View>(R.id.promocode_cancel).performClick()
        // Cancel finishes the promo code screen.
        assertTrue(screen.isFinishing)
        // The control screen's list picks up the applied code only after the looper runs, hence
        // the wait.
        waitFor { list.childCount == 1 }
        assertEquals("777777: premium", (list.getChildAt(0) as TextView).text.toString())
    }
}
