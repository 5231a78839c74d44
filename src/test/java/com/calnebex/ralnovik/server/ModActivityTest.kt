/*
 * Checks that an HTTP 406 from the pack server sends the app to ModActivity. That screen shows the
 * version and the device model and has a button that opens the store listing. The refusing server
 * is pointed to through the "ralnovik.server" property, whose old value tearDown restores.
 */
package com.calnebex.ralnovik.server

import android.content.Intent
import android.os.Build
import android.os.Looper
import android.widget.TextView
import app.server.ApiHolder
import com.calnebex.core.activities.ModActivity
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.AboutActivity
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ModActivityTest {
    // A server that refuses the app's signature: every answer is HTTP 406.
    private val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(406, -1); it.close() }
        start()
    }
    /**
     * The value is read when the instance is built, before the test changes it, so tearDown can
     * put it back for later tests.
     */
    private val previous = System.getProperty("ralnovik.server")

    @After
    fun tearDown() {
        refusing.stop(0)
        // System.setProperty throws on a null value, so a property that was absent is cleared
        // instead.
        if (previous == null) System.clearProperty("ralnovik.server") else System.setProperty("ralnovik.server", previous)
    }

    @Test
    fun http406OpensModWithVersionDeviceAndStoreButton() {
        // Port 0 at creation let the system choose a free port, and the real one is read back
        // here.
        System.setProperty("ralnovik.server", "http://127.0.0.1:${refusing.address.port}/api_v2/packs/")
        val screen = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // A fresh ApiHolder reads the property, and runBlocking waits for the 406 and the app's
        // handling of it.
        runBlocking { ApiHolder(RuntimeEnvironment.getApplication()).service.loadPackList() }
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(ModActivity::class.java.name, next.component!!.className)

        // ModActivity is built from the intent the app started, so it receives whatever extras
        // came with it.
        val mod = Robolectric.buildActivity(ModActivity::class.java, next).setup().get()
        assertEquals("1.0", mod.findViewById<TextView>(R.id.mod_version).text.toString())
        val device = mod.findViewById<TextView>(R.id.mod_device).text.toString()
        assertEquals(true, device.contains(Build.MODEL))
        mod.findViewById<TextView>(R.id.mod_action).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(mod).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.calnebex.ralnovik", store.dataString)
    }
}
