package com.calnebex.ralnovik.menu

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.AppPrefs
import app.billing.PackCatalog
import app.pack.AdStatus
import app.popup.AnchoredPopup
import app.ralnovik.ui.PromoAdapter
import app.ui2.MainAdapter
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.AdPack
import com.calnebex.ralnovik.activities.AgreementActivity
import com.calnebex.ralnovik.activities.DownloadPack
import com.calnebex.ralnovik.activities.LoadingActivity
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.activities.PaidPack
import com.calnebex.ralnovik.activities.SearchActivity
import com.calnebex.ralnovik.activities.StartupActivity
import com.calnebex.ralnovik.components.BannerViewPager2
import com.calnebex.ralnovik.components.packview.PackView
import com.calnebex.ralnovik.components.recycler.StartupCells
import app.ui4.ScrollableContainer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import packserver.PackServer
import pattern.editor.MapCell
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Startup -> Agreement / Menu, the Agreement screen and the Menu's library page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class StartupMenuTest {
    private lateinit var server: PackServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = PackServer(PackServer.defaultRoot())
        System.setProperty("ralnovik.server", server.start(0))
        setOnline(true)
        freshInstall()
    }

    @After
    fun tearDown() {
        server.stop()
        freshInstall()
    }

    /** The app's objects outlive a test (also into other test classes): leave them as a fresh install has them. */
    private fun freshInstall() {
        AppPrefs.firstRun.value = true
        AppPrefs.tutorialRun.value = true
        AppPrefs.notificationsShowCount.value = 0
        AppPrefs.reviewShown.value = false
        MainActivity.openedFromMain = false
        // (PackFile keeps the first path it resolved; each test has its own files directory.)
        PackCatalog.defaultPack.baseFile.value = null
        PackCatalog.defaultPack.baseFile.resolve(app).delete()
        PackCatalog.defaultPack.baseFile.value = null
        PackCatalog.defaultPack.dir.value = null
    }

    private fun setOnline(online: Boolean) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Runs the main looper (and the app's background work) until the app starts an activity. */
    private fun nextScreen(ms: Long = 20000): Intent? {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> views(root: View, type: Class<T>): List<T> = when {
        type.isInstance(root) -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
        else -> emptyList()
    }

    /** The catalogue as the last fetch saved it (the pack server's PackBase.json). */
    private fun loadCatalogue(text: String = File(PackServer.defaultRoot(), "packs/PackBase.json").readText()) {
        File(app.filesDir, "PackBase.json").writeText(text)
        PackCatalog.loadPacks(app)
    }

    private fun openMenu(): MenuActivity {
        AppPrefs.tutorialRun.value = false
        loadCatalogue()
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        idle()
        return menu
    }

    // An online first run copies the bundled pack files and goes on to the Agreement.
    @Test
    fun firstRunGoesToAgreement() {
        val startup = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        val next = nextScreen()
        assertEquals(AgreementActivity::class.java.name, next?.component?.className)
        // The startup run finishes the screen (off the main thread) just after starting the next one.
        repeat(40) { if (!startup.isFinishing) Thread.sleep(50) }
        assertTrue(startup.isFinishing)
        assertFalse(AppPrefs.firstRun.value)
        // The catalogue's bundled files (the tutorial pack's are left to the Agreement while the tutorial runs).
        val bundled = app.assets.list("packs/Ambition")!!
        assertTrue(bundled.isNotEmpty())
        bundled.forEach { assertTrue(it, File(PackCatalog.findPack("Ambition").dir.get(app), it).exists()) }
    }

    // After the tutorial was run or skipped, Startup goes to the Menu.
    @Test
    fun laterRunGoesToMenu() {
        AppPrefs.firstRun.value = false
        AppPrefs.tutorialRun.value = false
        Robolectric.buildActivity(StartupActivity::class.java).setup()
        assertEquals(MenuActivity::class.java.name, nextScreen()?.component?.className)
    }

    // Fewer than five reminders shown -> the next one is planned (delay by the count); five -> none is planned.
    @Test
    fun reminderPlannedOrCancelledByShownCount() {
        setOnline(false)
        AppPrefs.notificationsShowCount.value = 2
        val first = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        val planned = shadowOf(first.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()
        assertNotNull(planned)
        val delay = planned!!.triggerAtTime - System.currentTimeMillis()
        assertTrue(delay in AppPrefs.notificationDelays[2] - 60000..AppPrefs.notificationDelays[2])
        first.finish()

        // (Under Robolectric each activity has its own alarm service: this one must plan nothing.)
        AppPrefs.notificationsShowCount.value = 5
        val second = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        assertNull(shadowOf(second.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm())
    }

    // A tap on a cell of the animated step grid toggles it.
    @Test
    fun startupCellTapTogglesCell() {
        setOnline(false)
        val startup = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        val cells = startup.findViewById<StartupCells>(R.id.startup_cells)
        assertTrue(cells.width > 0 && cells.height > 0)
        val all = (cells.getDrawable() as ScrollableContainer).children
            .flatMap { (it as ScrollableContainer).children }.map { it as MapCell }
        val before = all.map { it.expanded }
        val time = SystemClock.uptimeMillis()
        val x = cells.width / 8f
        val y = cells.height / 8f
        cells.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        cells.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
        assertEquals(1, all.indices.count { all[it].expanded != before[it] })
    }

    // The Agreement copies the bundled tutorial pack, so Start opens it in LoadingActivity; without its base
    // file Start downloads it first (DownloadPack).
    @Test
    fun agreementStartOpensTutorialPack() {
        val agreement = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        val base = PackCatalog.defaultPack.baseFile.resolve(agreement)
        val midi = PackCatalog.defaultPack.midFileProvider.getFile(agreement)
        val bundled = app.assets.open("packs/${PackCatalog.defaultPack.name}/pack.mp3.base").readBytes()
        val end = System.currentTimeMillis() + 5000
        while (!(base.length() == bundled.size.toLong() && midi.exists()) && System.currentTimeMillis() < end) Thread.sleep(20)
        assertArrayEquals(bundled, base.readBytes())
        assertTrue(midi.exists())
        val start = agreement.findViewById<View>(R.id.pulse_button)
        start.performClick()
        val loading = shadowOf(app).nextStartedActivity
        assertEquals(LoadingActivity::class.java.name, loading.component?.className)
        assertEquals(PackCatalog.defaultPack.name, loading.getStringExtra("pack"))
        assertTrue(loading.getBooleanExtra("isTutorial", false))

        base.delete()
        start.performClick()
        assertEquals(DownloadPack::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    // Skip goes to the Menu and ends the tutorial run; the links open the privacy and terms pages.
    @Test
    fun agreementSkipAndLinks() {
        val agreement = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        agreement.findViewById<View>(R.id.accept_button).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        agreement.findViewById<View>(R.id.decline_button).performClick()
        assertTrue(shadowOf(app).nextStartedActivity.data.toString().contains("terms"))

        agreement.findViewById<View>(R.id.extra_text).performClick()
        assertEquals(MenuActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertFalse(AppPrefs.tutorialRun.value)
        assertTrue(agreement.isFinishing)
    }

    // The start button slides in, then pulses.
    @Test
    fun agreementStartButtonSlidesInAndPulses() {
        val agreement = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        val start = agreement.findViewById<View>(R.id.pulse_button)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(1f, start.alpha)
        assertNotNull(agreement.animatorJob)
        // Robolectric runs an animator to its end at once: a pulse shows as the scale leaving 1 (it ends at
        // the overshooting interpolator's last value).
        var pulsed = false
        val end = System.currentTimeMillis() + 8000
        while (!pulsed && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            pulsed = start.scaleX != 1f
            Thread.sleep(10)
        }
        assertTrue(pulsed)
    }

    // The library page lists the catalogue's groups, with the banner carousel first.
    @Test
    fun libraryListsCatalogueGroupsAndBanner() {
        val menu = openMenu()
        val list = menu.getPackAdapter().pages[0] as RecyclerView
        assertTrue(list.parent === menu.binding.viewPager)
        val groups = PackCatalog.packSet.scope
        assertEquals(groups.size + 1, (list.adapter as MainAdapter).itemCount)
        val titles = views(list, TextView::class.java).map { it.text.toString() }
        assertTrue(titles.toString(), titles.containsAll(listOf("Drill", "Lo-Fi", "Other")))
        val banner = views(list, BannerViewPager2::class.java).single()
        assertTrue((banner.viewPager2.adapter as PromoAdapter).itemCount > 0)
        val tiles = views(list, PackView::class.java).mapNotNull { it.pack?.name }
        assertTrue(tiles.containsAll(listOf("Sahara", "Ambition", "Sun Road")))
        assertEquals("Sahara | 140 BPM", menu.binding.packTitle.text.toString())
    }

    // A tile opens the screen its state asks for.
    @Test
    fun tileTapOpensScreenByState() {
        val menu = openMenu()
        val list = menu.getPackAdapter().pages[0] as RecyclerView
        val tiles = views(list, PackView::class.java)
        fun open(state: AdStatus): Intent {
            tiles.first { it.pack?.paidState?.value == state }.performClick()
            return shadowOf(app).nextStartedActivity
        }
        assertEquals(DownloadPack::class.java.name, open(AdStatus.FREE).component?.className)
        assertEquals(AdPack::class.java.name, open(AdStatus.AD).component?.className)
        val paid = open(AdStatus.PAID)
        assertEquals(PaidPack::class.java.name, paid.component?.className)
        assertEquals("library", paid.getStringExtra("open_placement"))
    }

    // The banner row's title opens the search screen with the packs opened last.
    @Test
    fun openedPackShowsInTheRecentList() {
        val menu = openMenu()
        views(menu.getPackAdapter().pages[0], PackView::class.java).first { it.pack?.name == "Sahara" }.performClick()
        assertEquals(DownloadPack::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        menu.findViewById<View>(R.id.title_star_trainer).performClick()
        val recent = shadowOf(app).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, recent.component?.className)
        val search = Robolectric.buildActivity(SearchActivity::class.java, recent).setup().get()
        idle()
        val shown = views(search.window.decorView, PackView::class.java).mapNotNull { it.pack?.name }
        assertTrue(shown.toString(), shown.contains("Sahara"))
    }

    // "New" marks: a pack's date from the catalogue reaches the pack the tiles show.
    @Test
    fun catalogueDateReachesShownPack() {
        val today = SimpleDateFormat("dd.MM.yy", Locale.ENGLISH).format(Date())
        loadCatalogue("""[{"style": "Lo-Fi", "packs": [{"name": "Ambition", "bpm": 92, "status": "AD", "date": "$today"}]}]""")
        val date = PackCatalog.findPack("Ambition").date
        assertNotNull(date)
        assertTrue(System.currentTimeMillis() - date!!.time < 8 * 24 * 3600 * 1000L)
    }

    // The bottom tabs switch the pager's page.
    @Test
    fun bottomTabsSwitchPages() {
        val menu = openMenu()
        val pages = menu.getPackAdapter().pages
        menu.findViewById<View>(R.id.nav_projects).performClick()
        idle()
        assertEquals(1, menu.binding.viewPager.currentItem)
        assertTrue(pages[1].parent === menu.binding.viewPager)
        assertEquals("projects", menu.placementName())
        menu.findViewById<View>(R.id.nav_profile).performClick()
        idle()
        assertEquals(2, menu.binding.viewPager.currentItem)
        assertTrue(pages[2].parent === menu.binding.viewPager)
    }

    // The Menu watches the network while shown and says when a network is lost.
    @Test
    fun networkMonitorToastsLostNetwork() {
        val menu = openMenu()
        val monitor = menu.networkCallback!!
        val manager = shadowOf(monitor.connectivityManager)
        assertTrue(manager.networkCallbacks.contains(monitor))
        monitor.onLost(monitor.connectivityManager.activeNetwork!!)
        assertEquals(menu.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
    }

    // Back from a pack with three projects saved, the Menu shows the review prompt.
    @Test
    fun reviewPromptAfterThreeProjects() {
        val audio = File(app.filesDir, "audio").apply { mkdirs() }
        repeat(3) { File(audio, "beat$it.mp3").writeText("x") }
        MainActivity.openedFromMain = true
        val menu = openMenu()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val end = System.currentTimeMillis() + 3000
        val popup = menu.billingManager.value as AnchoredPopup
        while (!popup.window.isShowing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(popup.window.isShowing)
    }
}
