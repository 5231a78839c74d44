package com.calnebex.ralnovik.packs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.datastore.preferences.protobuf.w0_2
import app.audio.PackPreviewPlayer
import app.billing.AppPrefs
import app.billing.PackCatalog
import app.pack.AdStatus
import app.pack.SecurityConfig
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.AgreementActivity
import com.calnebex.ralnovik.activities.DownloadPack
import com.calnebex.ralnovik.activities.LoadingActivity
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.activities.StartupActivity
import com.calnebex.ralnovik.components.packview.PackView
import com.calnebex.ralnovik.ext.Pack
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import packserver.PackServer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** The pack catalogue, DownloadPack, covers and the tile preview, against the pack server stand-in. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PacksTest {
    private lateinit var server: PackServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val data = File(PackServer.defaultRoot(), "packs")

    @Before
    fun setUp() {
        server = PackServer(PackServer.defaultRoot())
        System.setProperty("ralnovik.server", server.start(0))
        // The app keeps one ApiHolder (w0_2.n()); one made in an earlier test points at a stopped server.
        w0_2::class.java.getDeclaredField("apiHolder").apply { isAccessible = true }.set(null, null)
        // Packs keep the files they resolved; those of an earlier test lie in its (deleted) data folder.
        @Suppress("UNCHECKED_CAST")
        (PackCatalog.payload as Map<String, Pack>).values.forEach { pack ->
            listOf(pack.dir, pack.baseFile, pack.saveFile, pack.voiceFile, pack.imageFile, pack.previewFile)
                .forEach { it.value = null }
            // and the covers a menu of an earlier test loaded
            pack.isLoaded = false
            pack.lock.value = java.lang.ref.WeakReference(null)
        }
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    @After
    fun tearDown() {
        PackPreviewPlayer.stop()
        server.stop()
    }

    /** Runs the main looper (and lets background work go on) until [done] holds or [ms] pass. */
    private fun waitFor(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(5)
        }
        return done()
    }

    private fun download(name: String) = Robolectric.buildActivity(
        DownloadPack::class.java,
        Intent(app, DownloadPack::class.java).putExtra("pack", name).putExtra("open_placement", "test")
    )

    /** A pack tile as the menu shows it, 384 px square. */
    private fun tile(pack: Pack): PackView {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PackView(host)
        host.setContentView(view, ViewGroup.LayoutParams(384, 384))
        view.layout(0, 0, 384, 384)
        view.pack = pack
        return view
    }

    private fun tapPlay(view: PackView) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20f, view.height - 20f, 0))
    }

    @Test
    fun startupLoadsCatalogueFromServer() {
        Robolectric.buildActivity(StartupActivity::class.java).setup()
        val saved = File(app.filesDir, "PackBase.json")
        val served = File(data, "PackBase.json").readText()
        // Saved once parsed and in place.
        assertTrue(waitFor { saved.exists() && saved.readText() == served })

        // The styles of the server's PackBase.json replace the built-in one-pack-per-name list.
        val styles = PackCatalog.packSet.scope
        assertEquals(listOf("Sahara"), styles["Drill"]!!.pending)
        assertEquals(listOf("Ambition"), styles["Lo-Fi"]!!.pending)
        assertTrue(styles["Featured"]!!.pending.containsAll(listOf("Sun Road", "Sahara")))
        assertEquals(AdStatus.PAID, PackCatalog.findPack("Sun Road").paidState.value)
    }

    @Test
    fun aPackOfAnUnknownStatusIsSkippedAndTheRestOfTheCatalogueKept() {
        val styles = PackCatalog.parseStyles(app, """[{"style": "Drill", "packs": [
            {"name": "Next", "bpm": 100, "status": "SOON", "date": "01.05.24"},
            {"name": "Sahara", "bpm": 140, "status": "FREE"}]}]""")
        assertEquals(listOf("Sahara"), styles!!.scope["Drill"]!!.pending)
    }

    @Test
    fun groupOfSpanTwoShowsTwoRows() {
        Robolectric.buildActivity(StartupActivity::class.java).setup()
        assertTrue(waitFor { PackCatalog.packSet.scope["Other"] != null })
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        waitFor(500) { false }
        val groups = menu.getPackAdapter().pages[0] as ViewGroup
        val featured = (0 until groups.childCount).map { groups.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.title)?.text == "Featured" }
        val rows = views(featured, PackView::class.java).map { IntArray(2).also(it::getLocationInWindow)[1] }.distinct()
        assertEquals(2, rows.size)
    }

    private fun <T : View> views(root: View, type: Class<T>): List<T> = when {
        type.isInstance(root) -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
        else -> emptyList()
    }

    @Test
    fun backCancelsDownload() {
        // Back while the download runs (the screen is just created: its progress updates wait for the main thread).
        val activity = download("Sun Road").create().get()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertNull(activity.downloadJob)

        waitFor(1500) { false }
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(activity.pack.baseFile.resolve(activity).exists())
    }

    @Test
    fun unknownPackClosesDownload() {
        val activity = download("No Such Pack").setup().get()
        assertTrue(activity.isFinishing)
        waitFor(500) { false }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun serverErrorEndsDownloadWithoutLoading() {
        server.stop()
        // 1 GiB free: the failure reads as a download error, not as low storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 18, 1 shl 18, 1 shl 18)
        val activity = download("Ambition").setup().get()
        assertTrue(waitFor { activity.isFinishing })
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.pack.baseFile.resolve(activity).exists())
    }

    @Test
    fun featuredTileLoadsCoverFromServer() {
        // With the server's catalogue Sahara is featured: its tile starts two cover loads at once.
        runBlocking { PackCatalog.initSamples(app) }
        val pack = PackCatalog.findPack("Sahara")
        val view = tile(pack)
        assertTrue(waitFor { view.coverBitmap != null })
        assertEquals(64, view.coverBitmap!!.width)
        assertArrayEquals(File(data, "Sahara/image.png").readBytes(), pack.imageFile.resolve(app).readBytes())
    }

    @Test
    fun tilePlayButtonPlaysPreview() {
        SecurityConfig.loadNativeLib(1)
        val pack = PackCatalog.findPack("Ambition")
        val view = tile(pack)

        // While the preview loads and plays, the player names the pack (the tile then draws its spinner/stop icon).
        val shown = AtomicBoolean(false)
        val watcher = thread { while (!shown.get()) shown.compareAndSet(false, PackPreviewPlayer.playingPackId == "Ambition") }
        ShadowLog.clear()
        tapPlay(view)
        var ended = false
        PackPreviewPlayer.stopEvent.schedule { ended = true }
        assertNotNull(PackPreviewPlayer.job)
        // It is cached from the server, played to its end, and the tile's play icon comes back.
        assertTrue(waitFor { ended })
        watcher.join(1000)
        assertTrue(shown.get())
        assertNull(PackPreviewPlayer.playingPackId)
        assertArrayEquals(File(data, "Ambition/preview.mp3").readBytes(), pack.previewFile.resolve(app).readBytes())
        // The start and the listening time went to analytics.
        assertTrue(logged("app_preset_preview_started"))
        assertTrue(logged("preview_listen_5_seconds"))
    }

    @Test
    fun previewPlaysAgainAfterAStop() {
        SecurityConfig.loadNativeLib(1)
        val pack = PackCatalog.findPack("Ambition")
        val view = tile(pack)
        tapPlay(view)
        // Stopped while it loads, then played again: the second run caches the whole preview and plays it to its end.
        assertTrue(waitFor(5000) { PackPreviewPlayer.playingPackId != null })
        tapPlay(view)
        tapPlay(view)
        val cached = pack.previewFile.resolve(app)
        val served = File(data, "Ambition/preview.mp3").readBytes()
        assertTrue(waitFor { cached.length() == served.size.toLong() && PackPreviewPlayer.playingPackId == null && !PackPreviewPlayer.lock.isLocked })
        assertArrayEquals(served, cached.readBytes())
    }

    @Test
    fun offlineTileWithoutCachedPreviewPlaysNothing() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        ShadowLog.clear()
        tapPlay(tile(PackCatalog.findPack("Ambition")))
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertNull(PackPreviewPlayer.playingPackId)
        assertFalse(logged("app_preset_preview_started"))
    }

    @Test
    fun packWithOlderLocalBaseIsDownloadedAgain() {
        // The tile's preload reads the server base's date; a local base older than it goes through DownloadPack.
        val pack = PackCatalog.findPack("Sahara")
        val base = pack.baseFile.resolve(app)
        base.parentFile!!.mkdirs()
        base.writeBytes(File(data, "Sahara/pack.base").readBytes())
        base.setLastModified(File(data, "Sahara/pack.base").lastModified() - 60_000)
        pack.isLoaded = false // a cover loaded by an earlier test skips the preload
        pack.updatedAt = 0L
        tile(pack)
        assertTrue(waitFor { pack.updatedAt != 0L })
        val activity = Robolectric.buildActivity(AgreementActivity::class.java).create().get()
        activity.launchPack(pack, "test", "free")
        assertEquals(DownloadPack::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun logged(name: String) = ShadowLog.getLogsForTag("Analytics").any { it.msg.trim().startsWith(name) }
}
