package com.calnebex.ralnovik.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import packserver.PackServer
import app.billing.AppPrefs
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.FileOutputStream

/**
 * The start command's host (README: `mvn -B test -Pstart`): Robolectric plays the Android host. It creates the
 * application, starts the launcher activity and then, as the host would, each activity that the app itself asks
 * for. For each screen it prints the activity's class and the texts it shows and saves a screenshot to
 * target/screens/. It stops when the app opens no new screen for a while, or after a bound. It clicks nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StartApp {
    private val screens = File("target/screens").apply { mkdirs() }

    /** A first run: fresh app data. */
    @Test
    fun start() = run("first run")

    /**
     * A later run: the app's saved data is that of a user who has been through the first run and the tutorial
     * (what an earlier session on this device left behind).
     */
    @Test
    fun startAgain() {
        AppPrefs.firstRun.value = false
        AppPrefs.tutorialRun.value = false
        run("later run")
    }

    private fun run(label: String) {
        println("host: $label")
        screens.listFiles()?.filter { it.name.startsWith(label.replace(' ', '-')) }?.forEach { it.delete() }
        // The pack server stand-in on this machine; the app reaches it through its server setting.
        val server = PackServer(PackServer.defaultRoot())
        System.setProperty("ralnovik.server", server.start(0))
        val app = RuntimeEnvironment.getApplication()
        connectDevice()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).setPackage(app.packageName)
        var next: Intent? = launcher
        var count = 0
        while (next != null && count < MAX_SCREENS) {
            val activity = open(next) ?: break
            count++
            show(label.replace(' ', '-'), count, activity)
            next = waitForNextScreen()
        }
        println("host: stopped after $count screen(s)")
        server.stop()
    }

    /** The device is online: its active network has internet access. */
    private fun connectDevice() {
        val manager = RuntimeEnvironment.getApplication()
            .getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Creates, starts and resumes the activity the intent names, as the host does. */
    private fun open(intent: Intent): Activity? {
        val component = intent.component ?: RuntimeEnvironment.getApplication().packageManager
            .resolveActivity(intent, 0)?.activityInfo?.let { android.content.ComponentName(it.packageName, it.name) }
            ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent.setComponent(component)).setup().get()
    }

    /** Lets the app run (main looper and its background work) until it starts another activity, or gives up. */
    private fun waitForNextScreen(): Intent? {
        val deadline = System.currentTimeMillis() + QUIET_MS
        val instrumentation = shadowOf(RuntimeEnvironment.getApplication())
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            val started = instrumentation.nextStartedActivity
            if (started != null) return started
            Thread.sleep(50)
        }
        return null
    }

    private fun show(prefix: String, index: Int, activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("host: screen $index: ${activity.javaClass.name}")
        texts(root).forEach { println("host:   text: $it") }
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(screens, String.format("%s-%02d-%s.png", prefix, index, activity.javaClass.simpleName))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("host:   screenshot: ${file.path}")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    companion object {
        const val MAX_SCREENS = 12
        const val QUIET_MS = 8000L
    }
}
