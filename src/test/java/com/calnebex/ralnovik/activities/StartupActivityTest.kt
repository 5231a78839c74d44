/*
 * Tests StartupActivity's no-internet state. The test switches the connectivity service's shadow
 * between a network with the internet capability and one without it. Retry reads the state again
 * at the time of each click.
 */
package com.calnebex.ralnovik.activities

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import com.calnebex.ralnovik.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class StartupActivityTest {
    /**
     * When offline, the active network stays in place but gets an empty capability set, so only
     * NET_CAPABILITY_INTERNET decides what the screen sees.
     */
    private fun setOnline(online: Boolean) {
        val manager = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (online) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        } else {
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        }
    }

    @Test
    fun offlineFirstRunShowsNoInternetAndRetryRechecks() {
        setOnline(false)
        val activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        val retry = activity.findViewById<View>(R.id.startup_btnRetry)
        assertEquals(View.VISIBLE, retry.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.startup_tvNoInternet).visibility)
        // While offline the loading text is INVISIBLE, so it still keeps its place in the layout.
        // It turns VISIBLE once a retry succeeds.
        assertEquals(View.INVISIBLE, activity.findViewById<TextView>(R.id.startup_tvLoading).visibility)

        // Still offline: Retry keeps the no-internet state.
        retry.performClick()
        assertEquals(View.VISIBLE, retry.visibility)

        // Back online: Retry checks again, hides the no-internet views and shows the loading text.
        setOnline(true)
        // setOnline(true) must run before this click, because Retry checks the capabilities only
        // when it is pressed.
        retry.performClick()
        assertEquals(View.GONE, retry.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.startup_tvLoading).visibility)
    }
}
