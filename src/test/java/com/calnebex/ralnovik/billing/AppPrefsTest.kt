/*
 * Tests preferences that one screen writes and another screen reads. A local PackServer serves a
 * pack to DownloadPack, and once it is stored MenuActivity shows it as the current pack. A switch
 * change in SettingsActivity must be saved even when the screen is destroyed at once. Every screen
 * opened with open() is tracked so that tearDown can destroy it, stop the server and put the
 * shared AppPrefs values back before the next test.
 */
package com.calnebex.ralnovik.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Switch
import android.widget.TextView
import app.billing.AppPrefs
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.DownloadPack
import com.calnebex.ralnovik.activities.LoadingActivity
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.activities.SettingsActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import packserver.PackServer
import java.io.File

/** Preferences written by one screen and read by another, through the app's own flows. */
@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Only the download test creates a server, so tearDown stops one only when it exists.
     */
    private var server: PackServer? = null

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Holds the controllers from open(), so tearDown can take each screen through pause, stop and
     * destroy.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().also { screens += it }.get()

    @After
    fun tearDown() {
        // Close what the test opened, so no screen of this test stays current for the next ones.
        screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server?.stop()
        // Reset to their defaults (no current pack, vibration on) so later tests do not see the
        // values this test wrote.
        AppPrefs.currentPackName.value = null
        AppPrefs.vibrationEnabled.value = true
        idle()
    }

    @Test
    fun packOpenedForDownloadBecomesTheMenusCurrentPack() {
        server = PackServer(PackServer.defaultRoot())
        // The server is started on port 0. Its return value is stored in the system property
        // ralnovik.server before the download screen is built.
        System.setProperty("ralnovik.server", server!!.start(0))
        val download = open(DownloadPack::class.java, Intent(app, DownloadPack::class.java).putExtra("pack", "Ambition"))
        // The download runs in the background and ends by opening the pack.
        val end = System.currentTimeMillis() + 10000
        while (!download.isFinishing && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        assertTrue(download.isFinishing)
        val next = shadowOf(download).nextStartedActivity
        assertEquals(LoadingActivity::class.java.name, next.component!!.className)
        assertEquals("Ambition", next.getStringExtra("pack"))
        assertTrue(next.getBooleanExtra("open_pack", false))
        assertEquals(download.progressBar.max, download.progressBar.progress)
        // At the end the bar is full and the size text reads "0.0 / 0.0Mb".
        assertEquals("0.0 / 0.0Mb", download.sizeTextView.text.toString())
        val served = File(PackServer.defaultRoot(), "packs/Ambition")
        // Both stored files must match the served files byte for byte.
        assertArrayEquals(File(served, "pack.base").readBytes(), download.pack.baseFile.resolve(download).readBytes())
        assertArrayEquals(File(served, "midi.mid").readBytes(), download.pack.midFileProvider.getFile(download).readBytes())
        assertTrue(AppPrefs.downloadedPacks.value.contains("Ambition"))

        val menu = open(MenuActivity::class.java)
        // The menu title joins the pack name and its tempo as "Ambition | 92 BPM".
        assertEquals("Ambition | 92 BPM", (menu.binding.packTitle as TextView).text.toString())
    }

    @Test
    fun switchFlippedJustBeforeLeavingIsStillStored() {
        // This controller is not added to screens, because the test destroys the screen itself.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.get().findViewById<Switch>(R.id.settings_swVibrationMode).performClick()
        // The user leaves at once: the screen is gone before the pending write runs.
        controller.pause().stop().destroy()
        // The pending write runs only here, after the screen is destroyed.
        idle()

        // Reads SharedPreferences directly with a default of true, so false proves the flipped
        // value was written.
        assertFalse(AppPrefs.getPreferences(app).getBoolean(AppPrefs.vibrationEnabled.key, true))
    }
}
