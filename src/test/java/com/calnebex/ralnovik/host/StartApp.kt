/*
 * Drives the app under Robolectric as both its host and a scripted user, and prints what it sees
 * instead of asserting. Each test first calls begin, which resets the screenshot prefix and
 * counter. It then starts the shared local pack server and opens activities through open, which
 * records every controller in opened. Screens are chained by popping the shadow application's next
 * started intent while the paused main looper is idled. show prints a screen's visible texts and
 * writes a PNG named from prefix and count. Job steps run inside part, so an exception is printed
 * and the next step still runs.
 */
package com.calnebex.ralnovik.host

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.audio.PackPreviewPlayer
import app.billing.AppPrefs
import app.editor.BaseSheetLayout
import app.billing.PackCatalog
import app.pack.AdStatus
import app.ralnovik.ui2.Side
import app.ralnovik.ui2.TutorialArrowView
import app.ui4.ScrollableContainer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.calnebex.core.activities.ModActivity
import com.calnebex.ralnovik.drawFrames
import com.calnebex.ralnovik.press
import com.calnebex.ralnovik.pressCell
import com.calnebex.ralnovik.touch
import com.calnebex.ralnovik.touchAt
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.*
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.RenderPlayerItem
import com.calnebex.ralnovik.components.SelectorLinearLayout
import com.calnebex.ralnovik.components.launchpad.PadView
import com.calnebex.ralnovik.components.packview.PackView
import com.calnebex.ralnovik.components.recycler.editor.PatternRecycler
import com.calnebex.ralnovik.data.Audio
import com.calnebex.ralnovik.ext.NotificationReceiver
import com.calnebex.server.activities.NetworkActivity
import com.calnebex.server.activities.PromocodesActivity
import com.calnebex.server.activities.PromocodesControlActivity
import org.junit.AfterClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import packserver.PackServer
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import pattern.editor.MapCell
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * The start command's host (README: `mvn -B test -Pstart`): Robolectric plays the Android host. It creates the
 * application, starts the launcher activity and then, as the host would, each activity that the app itself asks
 * for. For each screen it prints the activity's class and the texts it shows and saves a screenshot to
 * target/screens/. It stops when the app opens no new screen for a while, or after a bound. Then it plays the
 * user along each job's path (a line per action, then what it did), and last it starts the screens that have no
 * route in the app, as a debug host would. A step that fails or whose screen does not appear is reported, and the
 * host goes on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StartApp {
    /**
     * Created at construction, so the directory exists before any shot. begin deletes only the
     * files that carry the current run's prefix and leaves other runs' screenshots in place.
     */
    private val screens = File("target/screens").apply { mkdirs() }
    /**
     * A getter, so each use reads the application of the current test's environment rather than
     * one captured at construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Run label with spaces turned into hyphens, e.g. "first run" becomes "first-run"; it starts
     * every screenshot file name.
     */
    private var prefix = ""
    /**
     * Screens shown in this run. show increments it before printing, and shot reuses it, so extra
     * shots of one screen share its number and differ only by name.
     */
    private var count = 0
    /**
     * Every controller that open created, in order. Later steps search it for a screen, such as
     * the last AgreementActivity or MenuActivity, or the last DownloadPack.
     */
    private val opened = mutableListOf<ActivityController<Activity>>()

    /** A first run: fresh app data. The user then taps Start and plays the tutorial by taps to the Menu. */
    @Test
    fun start() {
        run("first run")
        part("first run continued: Start, the tutorial by taps to the Menu") {
            // The Agreement must have been opened during run. If it was not, last throws inside
            // part, and the failure is printed.
            tutorial(opened.last { it.get() is AgreementActivity }.get())
        }
    }

    /**
     * A later run: the app's saved data is that of a user who has been through the first run and the tutorial
     * (what an earlier session on this device left behind). The user then goes through the Menu's jobs.
     */
    @Test
    fun startAgain() {
        // Both flags are cleared before run, so the launch and the screens it chains already see a
        // returning user.
        AppPrefs.firstRun.value = false
        AppPrefs.tutorialRun.value = false
        run("later run")
        // println returns Unit, which lets it serve as the early return when no Menu was opened;
        // every later part is then skipped.
        val controller = opened.lastOrNull { it.get() is MenuActivity } ?: return println("host: the Menu did not appear")
        val menu = controller.get() as MenuActivity
        // Only tiles bound to a pack on the Menu's first page are kept. The preview, AD and PAID
        // steps all pick from this list.
        val tiles = views(menu.getPackAdapter().pages[0], PackView::class.java).filter { it.pack != null }
        part("a tile's preview") { preview(tiles.first()) }
        part("finger taps on the Menu: the star, the header") { menuTouches(menu) }
        // Stays null when there is no AD pack or MainActivity does not appear. onMain is then
        // skipped, and projects skips its back step.
        var main: MainActivity? = null
        part("an AD pack: the rewarded ad unlocks it; free now, it downloads and opens") { main = adPack(tiles) }
        main?.let { onMain(it) }
        part("back on the Menu: the projects page") { projects(controller, main) }
        part("the recent packs") { recent(menu) }
        part("a PAID pack") { paidPack(menu, tiles) }
        part("the Premium screen") {
            menu.findViewById<View>(R.id.nav_profile).performClick()
            // Drops intents queued by the profile tab and earlier taps, so follow sees only what
            // the Premium tap starts.
            drain()
            act("tap Premium on the profile page")
            menu.getPackAdapter().pages[2].findViewById<View>(R.id.profile_premium).performClick()
            follow(PremiumActivity::class.java)
        }
    }

    /** The screens with no route in the app, started directly as a debug host would. */
    @Test
    fun startUnrouted() {
        println("host: screens with no route in the app")
        begin("no route")
        // The returned setting is put in the property before any screen of this test is opened.
        System.setProperty("ralnovik.server", server.start(0))
        part("NetworkActivity") {
            // The DNS setting points at the same local server, on the port bound by the start
            // above.
            System.setProperty("ralnovik.dns", "127.0.0.1:${server.port}")
            val screen = open(Intent(app, NetworkActivity::class.java))!!.get()
            val call = screen.findViewById<TextView>(R.id.test_call_text)
            val dns = screen.findViewById<TextView>(R.id.dns_test)
            // Waits up to 10 s for a call text starting with "200 " and any DNS text. The screen
            // is shown whether or not they appear.
            if (!waitFor { call.text.startsWith("200 ") && dns.text.isNotBlank() }) say("the server's answer did not appear")
            show(screen)
        }
        part("PromocodesActivity") {
            val screen = open(Intent(app, PromocodesActivity::class.java))!!.get()
            val result = screen.findViewById<TextView>(R.id.promocode_result)
            act("type 102030, tap Apply")
            // The code is typed before Apply is clicked. The result is only read once its view
            // turns VISIBLE, within 10 s.
            screen.findViewById<EditText>(R.id.promocode_input).setText("102030")
            screen.findViewById<View>(R.id.promocode_apply).performClick()
            say(if (waitFor { result.visibility == View.VISIBLE }) "result: ${result.text}" else "result did not appear")
            show(screen)
        }
        part("PromocodesControlActivity") { open(Intent(app, PromocodesControlActivity::class.java))?.let { show(it.get()) } }
        part("ModActivity") { open(Intent(app, ModActivity::class.java))?.let { show(it.get()) } }
        part("the reminder") {
            // The permission is granted before the broadcast so the receiver can post. The
            // notification is then looked up by id 101 in the shadow manager.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            act("the reminder alarm fires (NotificationReceiver)")
            app.sendBroadcast(Intent(app, NotificationReceiver::class.java))
            // idle with 0 ms runs the looper's tasks that are due now, which delivers the
            // broadcast before the notification is read.
            idle()
            val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(101)
            say("notification: ${shown?.extras?.getCharSequence("android.text") ?: "none shown"}")
            // Shows whether the receiver planned another alarm; its triggerAtTime is printed as a
            // Date.
            val next = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()
            say("next alarm: ${next?.let { Date(it.triggerAtTime) } ?: "none planned"}")
        }
        // ConfirmActivity is given its title, text, icon and button labels through extras.
        // StyleActivity gets the first style key, and SaveAudioRender gets the default pack's
        // name.
        val confirm = Intent(app, ConfirmActivity::class.java).putExtra("Title", "Delete?").putExtra("Text", "The beat goes.")
            .putExtra("Icon", android.R.drawable.ic_dialog_alert).putExtra("CancelText", "No").putExtra("OkText", "Yes")
        val style = Intent(app, StyleActivity::class.java).putExtra("style", PackCatalog.packSet.keys.first())
        val render = Intent(app, SaveAudioRender::class.java).putExtra("pack", PackCatalog.defaultPack.name)
        for (intent in listOf(confirm, Intent(app, EstimateActivity::class.java),
                Intent(app, StartTutorialActivity::class.java), style, render)) {
            // The text after the last dot of shortClassName gives the bare class name as the part
            // title, e.g. "ConfirmActivity".
            part(intent.component!!.shortClassName.substringAfterLast('.')) { open(intent)?.let { show(it.get()) } }
        }
    }

    /**
     * Opens the launcher screen, then each screen the app starts next. It ends when no new screen
     * comes within QUIET_MS, when an intent resolves to no activity, or after MAX_SCREENS screens.
     */
    private fun run(label: String) {
        println("host: $label")
        begin(label)
        // The pack server stand-in on this machine; the app reaches it through its server setting.
        System.setProperty("ralnovik.server", server.start(0))
        // Marks the device as online before the first screen is created.
        connectDevice()
        // Falls back to an ACTION_MAIN intent limited to the package when the package manager
        // finds no launch intent; open then resolves it.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).setPackage(app.packageName)
        var next: Intent? = launcher
        while (next != null && count < MAX_SCREENS) {
            // A null from open means the intent names no activity that can be found, and the loop
            // ends.
            val activity = open(next)?.get() ?: break
            show(activity)
            next = waitForNextScreen()
        }
        println("host: stopped after $count screen(s)")
    }

    private fun begin(label: String) {
        // For example, "later run" gives the prefix "later-run". Old files starting with it are
        // removed, so a shorter run leaves no stale numbered shots.
        prefix = label.replace(' ', '-')
        count = 0
        screens.listFiles()?.filter { it.name.startsWith(prefix) }?.forEach { it.delete() }
    }

    /** The device is online: its active network has internet access. */
    private fun connectDevice() {
        // A capabilities object holding only the internet capability is attached to the current
        // active network. Code that asks the manager about the active network's capabilities then
        // sees internet access.
        val manager = RuntimeEnvironment.getApplication()
            .getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Creates, starts and resumes the activity the intent names, as the host does. */
    private fun open(intent: Intent): ActivityController<Activity>? {
        // An explicit component is used as it is. Otherwise the package manager resolves the
        // intent, and null is returned when nothing matches.
        val component = intent.component ?: RuntimeEnvironment.getApplication().packageManager
            .resolveActivity(intent, 0)?.activityInfo?.let { android.content.ComponentName(it.packageName, it.name) }
            ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        // setup() runs create, start, postCreate, resume and visible in turn. The component is
        // written into the intent so the activity sees it, and the controller is kept in opened.
        return Robolectric.buildActivity(type, intent.setComponent(component)).setup().also { opened += it }
    }

    /** Lets the app run (main looper and its background work) until it starts another activity, or gives up. */
    private fun waitForNextScreen(ms: Long = QUIET_MS): Intent? {
        // Each pass moves the main looper's clock 100 ms and pops one started intent. It then
        // sleeps 50 ms of real time so background threads can progress. With 8000 ms that is at
        // most about 53 passes.
        val deadline = System.currentTimeMillis() + ms
        val instrumentation = shadowOf(RuntimeEnvironment.getApplication())
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            // nextStartedActivity removes the intent from the shadow's queue, so each started
            // intent is returned only once.
            val started = instrumentation.nextStartedActivity
            if (started != null) return started
            Thread.sleep(50)
        }
        return null
    }

    /** Opens (and shows) each screen the app starts until one of [type] is open; null if it did not appear in [ms]. */
    private fun <T : Activity> follow(type: Class<T>, ms: Long = QUIET_MS): ActivityController<T>? {
        // Every screen met on the way is opened and shown, not only the wanted one. The remaining
        // time is recomputed for each wait, so the whole search stays within ms.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // No intent in the remaining time, or one that resolves to no activity, ends the
            // search.
            val controller = waitForNextScreen(end - System.currentTimeMillis())?.let { open(it) } ?: break
            show(controller.get())
            @Suppress("UNCHECKED_CAST")
            if (type.isInstance(controller.get())) return controller as ActivityController<T>
        }
        return null.also { say("${type.simpleName} did not appear") }
    }

    private fun show(activity: Activity) {
        // Runs pending layout and posted work first, so the texts and the screenshot reflect the
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // A "crash" extra marks the restart intent. The throwable of the last log under the
        // Crashlytics tag is printed, or null if there is none.
        if (activity.intent.getBooleanExtra("crash", false)) {
            println("host: the app restarts after a crash: ${ShadowLog.getLogsForTag("Crashlytics").lastOrNull()?.throwable}")
        }
        println("host: screen ${++count}: ${activity.javaClass.name}")
        texts(root).forEach { println("host:   text: $it") }
        // A DownloadPack screen also reports its progress bar and size text at the moment it is
        // shown.
        if (activity is DownloadPack) say("progress: ${activity.progressBar.progress}/${activity.progressBar.max} ${activity.sizeTextView.text}")
        shot(activity, activity.javaClass.simpleName)
    }

    /** Saves what [activity] (or its window [root]) shows now as target/screens/<run>-<nn>-<name>.png. */
    private fun shot(activity: Activity, name: String, root: View = activity.window.decorView) {
        // A root that is not laid out gets 1080 by 1920 px so the bitmap can still be created.
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // For example, prefix "first-run", count 3 and name "MenuActivity" give
        // first-run-03-MenuActivity.png.
        val file = File(screens, String.format("%s-%02d-%s.png", prefix, count, name))
        // PNG is lossless, so the quality argument has no effect on the image.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("host:   screenshot: ${file.path}")
    }

    /**
     * Depth-first in child order. An invisible or gone view hides its whole subtree. Only
     * non-blank TextView texts are listed, which includes an EditText's typed text.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    // ---- the user's part: the jobs' paths ----

    /** One part of a job's path; if it fails, the host says so and goes on with the next part. */
    private fun part(name: String, block: () -> Unit) {
        println("host: -- $name")
        // Catching Throwable also covers assertion errors, failed !! and failed first or last
        // lookups, so the next part always runs.
        try { block() } catch (e: Throwable) { say("failed: $e") }
    }

    private fun act(action: String) = println("host:   > $action")
    private fun say(result: String) = println("host:   = $result")
    /**
     * With 0 ms only tasks due now run. A larger value also moves the looper clock, firing posted
     * delays up to that time.
     */
    private fun idle(ms: Long = 0L) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Discards every queued started intent, so a later follow or nextStartedActivity sees only
     * what comes after this point.
     */
    private fun drain() { while (shadowOf(app).nextStartedActivity != null) Unit }

    /** Lets the app run until [done] holds or [ms] pass. */
    private fun waitFor(ms: Long = 10_000L, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        // Each pass gives the app 50 ms of looper time and 20 ms of real time. With done always
        // false, it simply lets the app run for ms.
        while (!done() && System.currentTimeMillis() < end) { idle(50); Thread.sleep(20) }
        // Checked once more, so a condition that becomes true at the deadline still counts.
        return done()
    }

    private fun <T : View> views(root: View, type: Class<T>): List<T> = when {
        // A matching view is returned without searching inside it, so matches nested in a match
        // are not listed.
        type.isInstance(root) -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
        else -> emptyList()
    }

    /** Each bubble shown: where it lies, and the view on top where it points (the bubble's view, or its arrow's point). */
    private fun bubble(main: MainActivity): String {
        // Lists every TutorialArrowView in the tutorial frame, with its window position, size,
        // whether it fits the window and what it points at.
        val decor = main.window.decorView
        return views(main.binding.tutorialFrame, TutorialArrowView::class.java).joinToString("; ") { bubble ->
            val at = IntArray(2).also { bubble.getLocationInWindow(it) }
            // The view's edge holds the bubble's shadow inset (a few pixels).
            val onScreen = at[0] >= -INSET && at[1] >= -INSET && at[0] + bubble.width <= decor.width + INSET && at[1] + bubble.height <= decor.height + INSET
            // Points at the centre of the bubble's target view. Without one, it uses the bubble's
            // position moved INSET px up when the pivot is TOP, or down otherwise.
            val point = bubble.view?.let { v -> IntArray(2).also { v.getLocationInWindow(it) }.let { Point(it[0] + v.width / 2, it[1] + v.height / 2) } }
                ?: Point(bubble.position.x, bubble.position.y + if (bubble.pivot == Side.TOP) -INSET else INSET)
            "bubble \"${bubble.text}\" at ${at[0]},${at[1]} ${bubble.width}x${bubble.height}" +
                (if (onScreen) " on screen" else " OFF SCREEN") + ", pointing at ${onTop(main, point)}"
        }.ifEmpty { "no bubble shown" }
    }

    /**
     * What lies on top at [point] of Main's window: the deepest visible view there that draws (a view, or a group
     * with a background), else the deepest group there.
     */
    private fun onTop(main: MainActivity, point: Point): String {
        // Rejects a view that is not visible or that does not contain the point; the right and
        // bottom edges are exclusive. Children are tried from last to first, so the one drawn on
        // top wins.
        fun hit(v: View, drawing: Boolean): View? {
            val at = IntArray(2).also { v.getLocationInWindow(it) }
            if (v.visibility != View.VISIBLE || point.x < at[0] || point.y < at[1] || point.x >= at[0] + v.width || point.y >= at[1] + v.height) return null
            // An editor sheet's frame spans the screen; while its sheet is hidden nothing of it shows.
            if (v is BaseSheetLayout && v.bottomSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) return null
            // The first match found in a child is returned at once; the group itself is considered
            // only when no child matched.
            if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) hit(v.getChildAt(i), drawing)?.let { return it }
            // In the drawing pass, a group counts only if it has a background. Otherwise the
            // search goes on to siblings, and a full miss falls to the second pass, which accepts
            // any group.
            return v.takeIf { !drawing || it !is ViewGroup || it.background != null }
        }
        // Only the tutorial frame's first child is searched, not its other children.
        val content = main.binding.tutorialFrame.getChildAt(0)
        val view = hit(content, true) ?: hit(content, false) ?: return "nothing at ${point.x},${point.y}"
        // A pad is named by its text, otherwise by its resource entry name, then by its quoted
        // text. Failing all three, it gets its class name plus the nearest ancestor with an id, as
        // in "ImageView in <id name>".
        val name = when {
            view is PadView -> view.text
            view.id != View.NO_ID -> main.resources.getResourceEntryName(view.id)
            view is TextView -> "\"${view.text}\""
            else -> view.javaClass.simpleName + generateSequence(view.parent as? View) { it.parent as? View }
                .firstOrNull { it.id != View.NO_ID }?.let { " in " + main.resources.getResourceEntryName(it.id) }.orEmpty()
        }
        return "$name (${point.x},${point.y})"
    }

    /** The bottom bar's place, and what lies on top at each of its controls. */
    private fun bar(main: MainActivity): String {
        val bar = main.binding.bottomBar
        val at = IntArray(2).also { bar.getLocationInWindow(it) }
        // Only visible controls with a background are probed, at their centres. The coordinates
        // onTop appends are cut off at " (".
        val controls = bar.children.filter { it.visibility == View.VISIBLE && it.background != null }.map { control ->
            val c = IntArray(2).also { control.getLocationInWindow(it) }
            onTop(main, Point(c[0] + control.width / 2, c[1] + control.height / 2)).substringBefore(" (")
        }
        // Reports the bar's vertical span against the window height, then what lies on top at each
        // control.
        return "bottom bar at y=${at[1]}..${at[1] + bar.height} of ${main.window.decorView.height}; on top at its controls: ${controls.joinToString()}"
    }

    private fun tutorial(agreement: Activity) {
        // Drops intents from the run, so follow meets only what the Start tap opens; it waits up
        // to 15 s for Main.
        drain()
        act("tap Start")
        agreement.findViewById<View>(R.id.pulse_button).performClick()
        val main = follow(MainActivity::class.java, 15_000L)?.get() ?: return
        drawFrames(main)
        say(bubble(main))
        shot(main, "bubble")
        for (level in 0..4) {
            // The popup shown before the level's taps. A new level counts only when a different
            // object is in place.
            val shown = main.tutorialPopup
            when (level) {
                // The pads' countdown ring takes a tap in its last quarter (TAP!); it follows the engine's clock.
                0 -> for (pad in listOf(main.getPad(4), main.getPad(8))) {
                    // Up to 20 tries of 250 ms looper time, about 5 s, until the pad accepts a
                    // tap. The action line then reports whether it did.
                    repeat(20) { if (!pad.isClickable) { drawFrames(main); idle(250) } }
                    act("tap pad ${pad.globalIndex} on ${if (pad.isClickable) "TAP!" else "WAIT"}")
                    touch(main, pad)
                    drawFrames(main)
                    say(bubble(main))
                }
                1, 2 -> {
                    act("tap EDIT")
                    touch(main, main.binding.actionButton)
                    drawFrames(main)
                    say(bubble(main))
                    // The cell's hint comes once the editor is open; it scrolls the grid back to the cell a little each
                    // frame, and the hold's tip shows once the cell is in view.
                    val grid = main.binding.firstSheet.binding.patternRecycler
                    fun tipShown() = views(main.binding.tutorialFrame, TutorialArrowView::class.java).isNotEmpty()
                    // Up to 300 passes of 20 ms looper time, about 6 s. Each runs while the grid
                    // is still scrolled, or at level 2 while no tip is shown.
                    repeat(300) { if (grid.scrollParams.offset() > 0f || level == 2 && !tipShown()) { idle(20); drawFrames(main) } }
                    drawFrames(main)
                    if (level == 2) say(bubble(main))
                    act(if (level == 1) "tap the hinted cell" else "hold the hinted cell")
                    // A tap at level 1 and a 250 ms hold at level 2, both on the cell's current
                    // place.
                    touchCell(main, hold = level == 2)
                    drawFrames(main)
                    say(bubble(main))
                }
                3 -> for (view in listOf(main.binding.optionsButton, main.binding.toolButton)) {
                    act("tap the highlighted ${main.resources.getResourceEntryName(view.id)}")
                    touch(main, view)
                    drawFrames(main)
                    say(bubble(main))
                }
                else -> for (tab in listOf(0, 2)) {
                    act("tap group tab $tab")
                    touch(main, main.getButtonImage(tab))
                    drawFrames(main)
                    say(bubble(main))
                }
            }
            // Waits up to 15 s for a new popup whose button accepts clicks. If none comes, the
            // rest of the tutorial is skipped.
            if (!waitFor(15_000L) { main.tutorialPopup !== shown && main.tutorialPopup!!.button.isClickable })
                return say("the level's popup did not appear")
            val popup = main.tutorialPopup!!
            say("popup \"${popup.titleText.text}\" ${popup.progressText.text}")
            shot(main, "level-${level + 1}")
            // Levels 0 to 3 tap Next. Level 4 taps the final popup's button, after which Main is
            // expected to finish.
            act("tap ${if (level < 4) "Next" else "the popup's button"}")
            popup.button.performClick()
            idle()
            if (level < 4) drawFrames(main).also { say(bubble(main)) }
        }
        // If Main does not start finishing within 10 s, the Agreement and Menu steps are skipped.
        if (!waitFor { main.isFinishing }) return say("Main stays")
        say("Main closed: the Agreement below comes back")
        // Pausing and resuming the Agreement's controller plays its return to the foreground, and
        // any screen it starts is then followed to the Menu.
        opened.last { it.get() === agreement }.pause().resume()
        follow(MenuActivity::class.java)
    }

    /** A finger on the tutorial's hinted cell (column 0, row 0 of the editor grid, where the grid shows it). */
    private fun touchCell(main: MainActivity, hold: Boolean) {
        val grid = main.binding.firstSheet.binding.patternRecycler
        // x is the label width plus half a cell, minus the scroll offset; e.g. 100 + 80/2 − 30 =
        // 110. y is the middle of the first row, shifted by half the cell padding.
        touchAt(main, grid, grid.labelWidth + grid.cellWidth / 2f - grid.scrollParams.offset(),
            grid.cellHeight / 2f + grid.cellPadding / 2f, if (hold) 250L else 0L)
    }

    private fun preview(tile: PackView) {
        val name = tile.pack!!.name
        act("tap the play corner of the $name tile")
        // The player names the pack while the preview loads and plays (a short stand-in take may end between two looks).
        val playing = AtomicReference<String?>()
        // A separate thread polls the player in a tight loop, so a short play that starts and ends
        // between two looks from this thread is still caught.
        val watcher = thread { while (playing.get() == null && !Thread.interrupted()) playing.set(PackPreviewPlayer.playingPackId) }
        val now = SystemClock.uptimeMillis()
        // An ACTION_UP at 20 px from the left and 20 px above the bottom, the tile's play corner.
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20f, tile.height - 20f, 0))
        waitFor(5000L) { playing.get() != null }
        // The watcher stops on its own once it has a pack id; the interrupt ends it when nothing
        // played within 5 s.
        watcher.interrupt()
        say(playing.get()?.let { "playing $it" } ?: "did not play (${ShadowToast.getTextOfLatestToast() ?: "no message"})")
        // Waits up to 15 s for the player to clear its pack id, that is, for the preview to end.
        say(if (waitFor(15_000L) { PackPreviewPlayer.playingPackId == null }) "stopped" else "still playing")
        act("tap the play corner, at once again (stop), and a third time (play again)")
        // Two taps right away: the first starts playing and the second stops it.
        repeat(2) { tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20f, tile.height - 20f, 0)) }
        val end = System.currentTimeMillis() + 5000
        // Spins without idling the looper for up to 5 s until the player names a pack, then sends
        // the third tap.
        while (PackPreviewPlayer.playingPackId == null && System.currentTimeMillis() < end) Unit
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20f, tile.height - 20f, 0))
        // Done only when no pack is playing and the player's lock is free, within 15 s. The cached
        // preview file's size is then printed.
        val again = waitFor(15_000L) { PackPreviewPlayer.playingPackId == null && !PackPreviewPlayer.lock.isLocked }
        say(if (again) "played again to its end: ${tile.pack!!.previewFile.resolve(app).length()} bytes cached" else "did not play again")
    }

    /** A finger's taps through the Menu's window: each lands on the view under it. */
    private fun menuTouches(menu: MenuActivity) {
        // Drops queued intents, so each touch's result is the one intent it started, printed by
        // short class name, or "nothing".
        drain()
        act("touch the star of the library page")
        touch(menu, menu.getPackAdapter().pages[0].findViewById(R.id.title_star))
        say("opened: ${shadowOf(app).nextStartedActivity?.component?.shortClassName ?: "nothing"}")
        act("touch the header's title (${menu.binding.packTitle.text})")
        touch(menu, menu.binding.packTitle)
        say("opened: ${shadowOf(app).nextStartedActivity?.component?.shortClassName ?: "nothing"}")
        shot(menu, "header")
    }

    /** The banner row's title opens the packs opened last. */
    private fun recent(menu: MenuActivity) {
        // Returns to the library page first, then drops the intents that tab and earlier steps
        // queued.
        menu.findViewById<View>(R.id.nav_library).performClick()
        drain()
        act("touch the banner row's title")
        // Touches the first child of the banner row, then opens the screen it starts, within
        // QUIET_MS.
        touch(menu, (menu.getPackAdapter().pages[0].findViewById<ViewGroup>(R.id.title_star_trainer)).getChildAt(0))
        val search = waitForNextScreen()?.let { open(it) }?.get() ?: return say("no screen opened")
        show(search)
        say("listed: ${views(search.window.decorView, PackView::class.java).mapNotNull { it.pack?.name }}")
        // The list screen is finished after its pack names are printed.
        search.finish()
    }

    private fun adPack(tiles: List<PackView>): MainActivity? {
        // The first tile whose pack is AD; without one, no Main is returned and onMain is skipped.
        val pack = tiles.firstOrNull { it.pack!!.paidState.value == AdStatus.AD }?.pack
            ?: return null.also { say("no AD pack on the library page") }
        drain()
        act("tap the ${pack.name} tile")
        tiles.first { it.pack === pack }.performClick()
        val offer = follow(AdPack::class.java) ?: return null
        act("tap watch the ad")
        // A click on top_frame plays watching the ad. The pack should then turn FREE within 10 s.
        offer.get().findViewById<View>(R.id.top_frame).performClick()
        say(if (waitFor { pack.paidState.value == AdStatus.FREE }) "rewarded: ${pack.name} is unlocked (FREE)" else "still ${pack.paidState.value}")
        act("back from the ad")
        // Pause and resume play the return from the ad, after which the offer screen opens the
        // pack.
        offer.pause().resume()
        // The pack opens as a free one: DownloadPack when it is not on the device, then LoadingActivity.
        val main = follow(MainActivity::class.java, 20_000L)?.get()
        // The last DownloadPack opened reports its final progress and whether the pack's file now
        // exists.
        opened.map { it.get() }.filterIsInstance<DownloadPack>().lastOrNull()?.let {
            say("download ended at ${it.progressBar.progress}/${it.progressBar.max} ${it.sizeTextView.text}; ${it.pack.name} on the device: ${it.pack.baseFile.resolve(app).exists()}")
        }
        return main
    }

    /** The step cell of row [row], column [step] of an editor's grid. */
    private fun cell(recycler: PatternRecycler, row: Int, step: Int): MapCell {
        // Rows are the recycler's current ScrollableContainer children in layout order. Step 0 is
        // child 1, because each row's first child is skipped.
        val rows = PatternRecycler.unwrapRecycler(recycler).children.filterIsInstance<ScrollableContainer>()
        return rows[row].children[step + 1] as MapCell
    }

    private fun onMain(main: MainActivity) {
        // Order matters: the voice part records slot A, which the voice grid step later expects to
        // hold a take. The record part closes the voice sheet if it is still open.
        fxPanel(main)
        part("Main: the pads as they play") {
            val b = main.binding
            // Pads 0 to 2 are the three beats, and pad 16 is tapped as Shot A.
            val (beatA, beatB, beatC) = listOf(main.getPad(0), main.getPad(1), main.getPad(2))
            // For each of patterns 0 to 2, the engine's touch state, then the texts of the beat
            // pads that are active.
            fun plays() = (0..2).joinToString { "pattern $it ${if (Audio.getPatternTouchState(it)) "plays" else "off"}" } +
                "; pads on: " + listOf(beatA, beatB, beatC).filter { it.active }.joinToString { it.text }
            act("tap Beat A")
            touch(main, beatA)
            // firstTouched while the pad waits for the next bar. The following wait gives up to 10
            // s for it to clear.
            say("engine plays pattern 0: ${Audio.getPatternTouchState(0)} (button: ${b.playLabel.text}); the pad waits for its bar: ${beatA.firstTouched}")
            say(if (waitFor { !beatA.firstTouched }) "at its bar the engine lit the pad: its playing look" else "the pad was not lit")
            shot(main, "pad")
            act("tap Beat B, pro mode off")
            touch(main, beatB)
            say(plays())
            act("tap PRO, then Beat C")
            touch(main, b.proButton)
            touch(main, beatC)
            say("pro mode ${Audio.isProMode()}: ${plays()}")
            act("tap Shot A (no pattern: its sound)")
            touch(main, main.getPad(16))
            shot(main, "shot")
            say("Shot A flashes for the sound's ${main.getPad(16).rippleFadeDuration} ms")
            act("tap STOP, then PRO")
            touch(main, b.playLabel)
            touch(main, b.proButton)
            say("pro mode ${Audio.isProMode()}: ${plays()}")
        }
        part("Main: the pattern editor") {
            act("tap EDIT")
            main.binding.actionButton.performClick()
            idle(500L)
            // Zero-based row 1 and step 3, that is, step 4 of row 2 on screen.
            val before = Audio.getPadRecordState(1, 3)
            act("tap step 4 of row 2")
            pressCell(main.binding.firstSheet.cellsMap, 1, 3)
            idle()
            say("the engine holds that step: $before -> ${Audio.getPadRecordState(1, 3)}")
            shot(main, "pattern-editor")
        }
        part("Main: the voice sheet, slot A") {
            // Granted before the record button, so recording is not refused for lack of
            // permission.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            act("tap VOICE, then record")
            main.binding.voiceButton.performClick()
            idle(500L)
            main.binding.secondSheet.findViewById<View>(R.id.record_layout).performClick()
            idle()
            // The popup is not part of Main's window, so its own root view is drawn for the
            // screenshot.
            val popup = shadowOf(app).latestPopupWindow.contentView
            shot(main, "voice-popup", popup.rootView)
            val slotA = popup.findViewById<ViewGroup>(R.id.popup_container).children.filterIsInstance<SelectorLinearLayout>().first()
            act("tap slot A's record button, wait 2 s, tap it again")
            slotA.findViewWithTag<View>("recordButton").performClick()
            // 300 ms of real time lets recording threads start. 2100 ms of looper time then runs
            // the record counter for about 2 s.
            Thread.sleep(300L)
            idle(2100L)
            say("recording: ${Audio.isVoiceRecording()}, ${slotA.findViewWithTag<TextView>("recordText").text}")
            // Drops queued intents before the second tap, so follow looks for the save screen that
            // tap starts.
            drain()
            slotA.findViewWithTag<View>("recordButton").performClick()
            idle()
            val save = follow(SaveVoiceActivity::class.java)?.get() ?: return@part
            say(if (waitFor { save.isFinishing }) "saved: slot A holds a take: ${Audio.isVoxExists(0)}" else "SaveVoice did not close")
        }
        editorTouches(main)
        part("Main: record a beat and save it") {
            // External storage reports 100000 blocks in total, free and available, so a free-space
            // read before saving sees room.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000)
            if (main.binding.secondSheet.bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                act("back (closes the voice sheet)")
                main.onBackPressedDispatcher.onBackPressed()
                idle(500L)
            }
            act("tap record, wait, tap stop")
            drain()
            main.binding.recordIcon.performClick()
            Thread.sleep(300L)
            idle(1100L)
            main.binding.stopRecordIcon.performClick()
            val save = follow(SaveAudioFileActivity::class.java)?.get() ?: return@part
            waitFor { save.binding.fileNameText.text.isNotEmpty() }
            // Width before saving, compared below with the dialog's width while saving.
            val width = save.window.decorView.width
            say("name: ${save.binding.fileNameText.text}")
            act("rename it my-beat")
            // Delete, type and OK rename the take; the name is read back after the looper runs.
            save.binding.deleteButton.performClick()
            save.nameEditText.setText("my-beat")
            save.binding.okButton.performClick()
            idle()
            say("name: ${save.binding.fileNameText.text}")
            act("tap save")
            save.binding.packButton.performClick()
            say(if (waitFor { save.isFinishing }) "saved ${save.outputFile?.name}" else "SaveAudioFile did not close")
            // 50 ms of looper time after finishing, before the progress bar's visibility is read.
            idle(50L)
            say(if (save.findViewById<View>(R.id.save_progress).visibility == View.VISIBLE) "the progress bar had the content's place while saving" else "no saving progress shown")
            say("the dialog while saving: ${save.window.decorView.width} px wide (before: $width px)")
            shot(save, "saving")
        }
    }

    /** The top of an editor sheet's content on screen. */
    private fun sheetTop(sheet: View): String {
        // Flattens the subtree depth-first, the sheet included. first throws inside part when no
        // child carries a BottomSheetBehavior.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.flatMap { all(it) }?.toList() ?: emptyList())
        val content = all(sheet).first {
            (it.layoutParams as? androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams)?.behavior is BottomSheetBehavior<*>
        }
        val at = IntArray(2).also { content.getLocationInWindow(it) }
        return "top at y=${at[1]} of ${main(sheet).window.decorView.height}"
    }

    /**
     * Returns the view's context cast to Activity, whatever the activity is.
     */
    private fun main(view: View) = view.context as Activity

    /** The FX panel, its tabs, lock and XY pad; the header-tab hint; the editor sheets opened the first time. */
    private fun fxPanel(main: MainActivity) {
        val b = main.binding
        part("Main: the FX tip") {
            // The FX tip is read before any tap on Main, then whether it was recorded as shown.
            say(bubble(main))
            shot(main, "fx-tip")
            say("shown once: ${AppPrefs.effectsPanelTipShown.value}")
        }
        part("Main: the FX panel") {
            act("tap FX")
            touch(main, b.fxButton)
            idle(400L)
            val at = IntArray(2).also { b.effects.getLocationInWindow(it) }
            say("panel at y=${at[1]}..${at[1] + b.effects.height} of ${main.window.decorView.height}")
            say(bar(main))
            val tabs = b.fxSelector
            // Touches the centre of the i-th of equal slots; e.g. a width of 500 with 5 tabs puts
            // tab(2) at x = 250.
            fun tab(i: Int) = touchAt(main, tabs, tabs.width * (i + 0.5f) / tabs.childCount, tabs.height / 2f)
            fun labels() = (b.fxGrid.labels as ViewGroup).children.map { (it as TextView).text }.joinToString()
            act("tap FX 3, then the lock")
            tab(2)
            // The lock is touched 5 px from its top-left corner.
            touchAt(main, b.fxLock, 5f, 5f)
            say("lock: ${b.effectsPanel.lockEffect}")
            act("drag on the XY pad")
            val pad = b.effectsPanel
            // Drags from the pad's centre to 80% of its width and 30% of its height. The engine's
            // filter x and y are then read.
            touchAt(main, pad, pad.width / 2f, pad.height / 2f, pad.width * 0.8f to pad.height * 0.3f)
            say("effect parameters: x=${Audio.getCurrentFilterX()} y=${Audio.getCurrentFilterY()}")
            act("tap FX 1")
            tab(0)
            say("lock: ${b.effectsPanel.lockEffect}; labels: ${labels()}")
            shot(main, "fx-panel")
            act("tap FX 5")
            // FX 5 is tab(4); the latest toast is printed as its notice.
            tab(4)
            say("notice: ${ShadowToast.getTextOfLatestToast()}")
            act("tap FX")
            touch(main, b.fxButton)
            idle(400L)
            say("panel: ${if (b.effects.visibility == View.VISIBLE) "open" else "closed"}")
        }
        part("Main: a header tab") {
            fun hints() = views(b.tutorialFrame, TutorialArrowView::class.java).map { it.text.toString() }
            // 5 s of looper time before each tab, so timed hints can come and go between the two
            // taps.
            idle(5000L)
            act("tap the Bass tab")
            touch(main, b.groupSelector.getChildAt(1))
            say("hint: ${hints()}")
            idle(5000L)
            act("tap the Lead tab")
            touch(main, b.groupSelector.getChildAt(2))
            say("hint: ${hints().ifEmpty { "none (once a screen)" }}")
        }
        part("Main: the editor sheets, the first time") {
            act("tap EDIT")
            touch(main, b.actionButton)
            idle(500L)
            say("pattern sheet ${sheetTop(b.firstSheet)}")
            say(bar(main))
            // Each sheet is opened, measured and closed with back before the next, so the voice
            // sheet opens without the pattern sheet above it.
            main.onBackPressedDispatcher.onBackPressed()
            idle(500L)
            act("tap VOICE")
            touch(main, b.voiceButton)
            idle(500L)
            say("voice sheet ${sheetTop(b.secondSheet)}")
            say(bar(main))
            main.onBackPressedDispatcher.onBackPressed()
            idle(500L)
        }
    }

    /** The first bar of the popup's rows, set by a finger at three quarters of its track. */
    private fun firstBar(rows: LinearLayout): SeekBar {
        val bar = rows.children.filterIsInstance<LinearLayout>().first().children.filterIsInstance<SeekBar>().first()
        // Presses at three quarters of the track inside the padding; e.g. a width of 400 with 20
        // px padding on each side gives 20 + 360 × 0.75 = 290.
        press(bar, bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * 0.75f, bar.height / 2f)
        return bar
    }

    private fun editorTouches(main: MainActivity) {
        part("Main: the pattern editor's selector, grid and speeds") {
            act("tap the Bass tab, then EDIT, then the selector's third label")
            main.binding.groupSelector.getChildAt(1).performClick()
            main.binding.actionButton.performClick()
            idle(500L)
            val sheet = main.binding.firstSheet
            val selector = sheet.binding.patternGroup
            // The centre of the third of equal slots; e.g. a width of 300 with 3 labels gives 250.
            press(selector, selector.width * 2.5f / selector.childCount, selector.height / 2f)
            say("engine pattern ${Audio.getSelectedPattern()} (group ${Audio.getSelectedGroup()}), label ${(selector.getChildAt(2) as TextView).text}")
            val grid = sheet.cellsMap
            act("hold a set step of row 1, tap another step, swipe the grid left until it stops")
            // A hold needs a set step, so the step is first set with a tap when its cell is not
            // expanded. It is then held for 400 ms.
            if (!cell(grid, 0, 1).expanded) pressCell(grid, 0, 1)
            pressCell(grid, 0, 1, 400L)
            say("step slots open: ${grid.draggedCell != null}")
            pressCell(grid, 3, 6)
            // Six swipes from 90% to 10% of the width, so the grid scrolls to its end.
            repeat(6) { press(grid, grid.width * 0.9f, grid.height / 2f, toX = grid.width * 0.1f) }
            val content = PatternRecycler.unwrapRecycler(grid)
            // The plus cell starts where the content ends, minus the scroll offset, and spans its
            // own width.
            say("scrolled ${grid.scrollParams.offset.toInt()} px: the plus cell at ${(content.width - grid.scrollParams.offset).toInt()}..${(content.width - grid.scrollParams.offset + grid.plusCell.width).toInt()} of ${grid.width}")
            act("tap Settings, then Speed, then the first bar at three quarters")
            sheet.binding.settingsButton.performClick()
            idle()
            // The Settings popup's speed entry opens a second popup. The latest popup is then read
            // again to get the speed rows.
            shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.setting_linear).performClick()
            idle()
            val popup = shadowOf(app).latestPopupWindow
            val bar = firstBar(popup.contentView.findViewById(R.id.setting_linear))
            say("popup ${popup.contentView.width} px wide, bar ${bar.width} px; engine speed of sound 0: ${Audio.getSoundSpeed(0)}")
            popup.dismiss()
            idle()
        }
        part("Main: the voice sheet's speeds and grid") {
            act("tap VOICE, then Speed, then bar A at three quarters")
            main.binding.voiceButton.performClick()
            idle(500L)
            val sheet = main.binding.secondSheet
            sheet.findViewById<View>(R.id.speed_layout).performClick()
            idle()
            val popup = shadowOf(app).latestPopupWindow
            val rows = popup.contentView.findViewById<LinearLayout>(R.id.speed_layout)
            firstBar(rows)
            // Row alphas are printed to show how rows A to D look without premium.
            say("engine speed of voice A: ${Audio.getSoundSpeed(0)}; rows A-D without premium at alpha ${rows.children.joinToString { it.alpha.toString() }}")
            popup.dismiss()
            idle()
            val grid = sheet.binding.patternRecycler
            act("tap step 6 of row A (it holds a take), then step 1 of row B (none)")
            pressCell(grid, 0, 5)
            pressCell(grid, 1, 0)
            say("the engine holds A6: ${Audio.getPadRecordState(0, 5)}, B1: ${Audio.getPadRecordState(1, 0)}")
        }
    }

    private fun projects(menu: ActivityController<Activity>, main: MainActivity?) {
        // The ad count and the time since the last ad are taken before Main closes, so the print
        // shows what the return to the Menu changed.
        val counted = AppPrefs.menuAdsShown.get()
        val sinceAd = (System.currentTimeMillis() - AppPrefs.lastShowTime.value) / 1000
        if (main != null) {
            act("back")
            main.onBackPressedDispatcher.onBackPressed()
            idle()
            say(if (main.isFinishing) "Main closed" else "Main stays")
        }
        // An earlier session's recording lies beside the new one
        File(app.filesDir, "audio").listFiles()?.firstOrNull()?.let { it.copyTo(File(it.parentFile, "earlier beat.mp3"), true) }
        // Pause and resume play the Menu's return to the foreground after Main closes.
        menu.pause().resume()
        // Up to 3 s, until Main no longer reports being opened from Main or the exit-ad count
        // changes.
        waitFor(3000L) { !MainActivity.openedFromMain || AppPrefs.menuAdsShown.get() != counted }
        say("the Menu's exit ad, $sinceAd s after the last ad: counted exit ads $counted -> ${AppPrefs.menuAdsShown.get()}")
        act("tap Projects")
        menu.get().findViewById<View>(R.id.nav_projects).performClick()
        // The projects page is a FrameLayout whose first child is the list; its rows are awaited
        // for up to 5 s.
        val list = ((menu.get() as MenuActivity).getPackAdapter().pages[1] as FrameLayout).getChildAt(0) as RecyclerView
        waitFor(5000L) { list.childCount > 0 && texts(list).isNotEmpty() }
        say("listed: ${texts(list)}")
        show(menu.get())
        val rows = views(list, RenderPlayerItem::class.java)
        if (rows.size < 2) return
        // Each row's file gets a 60000 ms duration and no preparation delay in the shadow player,
        // so playback stays on for the waits below.
        rows.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.audioFile.absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0)) }
        for (row in rows.take(2)) {
            act("touch the play button of ${row.audioFile.name}")
            touch(menu.get(), row.findViewById(R.id.play_button))
            // A condition that never holds simply lets the app run for 2 s after each touch.
            waitFor(2000L) { false }
        }
        say(rows.take(2).joinToString("; ") { row ->
            "${row.audioFile.name}: " + if (row.findViewById<PlayableButton>(R.id.play_button).isChecked) "playing look" else "stopped look"
        } + " (player: ${PackPreviewPlayer.playingPackId})")
        act("touch the play button of ${rows[0].audioFile.name} once")
        touch(menu.get(), rows[0].findViewById(R.id.play_button))
        waitFor(2000L) { false }
        say("player: ${PackPreviewPlayer.playingPackId}")
        // The last touch stops the first row again and is not checked.
        touch(menu.get(), rows[0].findViewById(R.id.play_button))
    }

    private fun paidPack(menu: MenuActivity, tiles: List<PackView>) {
        menu.findViewById<View>(R.id.nav_library).performClick()
        // The first tile whose pack is PAID; without one, the part ends after printing.
        val pack = tiles.firstOrNull { it.pack!!.paidState.value == AdStatus.PAID }?.pack
            ?: return say("no PAID pack on the library page")
        drain()
        act("tap the ${pack.name} tile")
        tiles.first { it.pack === pack }.performClick()
        val offer = follow(PaidPack::class.java)?.get() ?: return
        say("price: ${offer.findViewById<TextView>(R.id.price_text).text}")
        act("tap buy (the store answers without a purchase)")
        offer.findViewById<View>(R.id.download_button).performClick()
        // The app runs for 1 s after buy; the pack's state and whether the screen closed are then
        // printed.
        waitFor(1000L) { false }
        say("${pack.name}: ${pack.paidState.value}, " + if (offer.isFinishing) "screen closed" else "screen stays")
        // Only a screen started through the offer's own shadow is printed; it is not opened.
        say("opens: ${shadowOf(offer).nextStartedActivity?.component?.shortClassName ?: "nothing"}")
        act("back")
        offer.onBackPressedDispatcher.onBackPressed()
    }

    companion object {
        /**
         * Slack in px for the bubble's shadow. It allows a bubble this far outside the window, and
         * it is the offset from the arrow's point.
         */
        const val INSET = 8
        /**
         * Upper bound on screens opened by run's loop.
         */
        const val MAX_SCREENS = 12
        /**
         * Default wait in ms for the next screen in waitForNextScreen and follow.
         */
        const val QUIET_MS = 8000L

        /** One pack server stand-in for the host's runs (the app keeps its first server session for the process; start is idempotent). */
        val server = PackServer(PackServer.defaultRoot())

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }
}
