package com.calnebex.ralnovik.launchpad

import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import app.billing.AppPrefs
import app.billing.PackCatalog
import com.calnebex.ralnovik.touch
import com.calnebex.ralnovik.touchAt
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.LoadingActivity
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.data.Audio
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import packserver.PackServer

/** LoadingActivity opens the pack in the engine and starts MainActivity, the launchpad. */
@RunWith(RobolectricTestRunner::class)
class LaunchpadTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The default pack as DownloadPack leaves it: its base file and its MIDI on disk. */
    private fun installPack(): String {
        val pack = PackCatalog.findPack(null)
        val src = File(PackServer.defaultRoot(), "packs/${pack.name}")
        File(src, "pack.base").copyTo(pack.baseFile.resolve(app).apply { parentFile?.mkdirs() }, true)
        File(src, "midi.mid").copyTo(pack.midFileProvider.getFile(app).apply { parentFile?.mkdirs() }, true)
        return pack.name
    }

    /** Runs the main looper (and lets background work go on) until the app starts an activity. */
    private fun nextStarted(timeoutMs: Long = 10000L): Intent? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private var loading: LoadingActivity? = null

    /** The engine and MainActivity's flags outlive a test: leave them as a fresh start has them. */
    @After
    fun resetEngineAndFlags() {
        if (Audio.getRecordState()) Audio.stopSaving()
        Audio.setProMode(false)
        MainActivity.openedFromMain = false
        MainActivity.exitAdPending = false
    }

    /** Opens the pack the way the app does (LoadingActivity) and shows the screen it starts. */
    private fun openMain(): MainActivity {
        val intent = Intent(app, LoadingActivity::class.java).putExtra("pack", installPack())
        loading = Robolectric.buildActivity(LoadingActivity::class.java, intent).setup().get()
        val next = nextStarted()!!
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    private fun idle(ms: Long = 0L) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun openingAPackEndsOnMainWithItsPads() {
        val main = openMain()
        assertEquals(24, main.binding.pads.size)
        assertFalse(Audio.isPatternEmpty(0))
        // The loading screen's lock on the ads start-up is its main thread's to release, and it has.
        assertFalse(loading!!.loadLock.isHeldByCurrentThread)
        assertTrue(loading!!.isFinishing)
    }

    @Test
    fun aPackWhoseBaseDoesNotOpenIsDropped() {
        val pack = PackCatalog.findPack(null)
        val name = pack.name
        pack.baseFile.resolve(app).delete()
        AppPrefs.downloadedPacks.addItem(name)
        val loading = Robolectric.buildActivity(
            LoadingActivity::class.java, Intent(app, LoadingActivity::class.java).putExtra("pack", name)
        ).setup().get()
        val deadline = System.currentTimeMillis() + 10000L
        while (!loading.isFinishing && System.currentTimeMillis() < deadline) {
            idle(100L)
            Thread.sleep(20)
        }
        assertTrue(loading.isFinishing)
        assertFalse(AppPrefs.downloadedPacks.value.contains(name))
        val started = shadowOf(app).nextStartedActivity
        assertFalse(started?.component?.className == MainActivity::class.java.name)
    }

    @Test
    fun tapOnAPadTogglesIt() {
        val main = openMain()
        val pad = main.getPad(0)
        pad.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pad.active)
        assertTrue(Audio.getPatternTouchState(0))
        assertEquals(main.getString(R.string.tt_stop), main.binding.playLabel.text.toString())
        pad.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(pad.active)
        assertEquals(main.getString(R.string.tt_play), main.binding.playLabel.text.toString())
    }

    @Test
    fun playStartsAndStopsThePatterns() {
        val main = openMain()
        main.binding.buttonPlay.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Audio.getPatternsTouchState())
        assertEquals(main.getString(R.string.tt_stop), main.binding.playLabel.text.toString())
        main.binding.buttonPlay.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Audio.getPatternsTouchState())
        assertEquals(main.getString(R.string.tt_play), main.binding.playLabel.text.toString())
    }

    @Test
    fun pauseAndResumeRecording() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000)
        val main = openMain()
        main.binding.recordIcon.performClick()
        idle(1100L)
        main.binding.pauseButton.performClick()
        assertTrue(main.binding.pauseButton.isPaused)
        val seconds = main.binding.recordTimer.recordSeconds
        idle(3000L)
        // The timer holds while paused.
        assertEquals(seconds, main.binding.recordTimer.recordSeconds)
        main.binding.pauseButton.performClick()
        assertFalse(main.binding.pauseButton.isPaused)
        idle(2100L)
        assertTrue(main.binding.recordTimer.recordSeconds > seconds)
        assertTrue(Audio.getRecordState())
    }

    private fun tapTab(main: MainActivity, tab: Int) {
        val tabs = main.binding.fxSelector
        touchAt(main, tabs, tabs.width * (tab + 0.5f) / tabs.childCount, tabs.height / 2f)
    }

    @Test
    fun fxPanelOnScreenSwitchesLocksAndDrivesTheEffects() {
        val main = openMain()
        val b = main.binding
        touch(main, b.fxButton)
        idle(400L)
        assertEquals(View.VISIBLE, b.panels.effects.visibility)
        assertTrue(b.fxButton.isSelected)
        assertEquals(View.GONE, b.grids.allowedDeferred.visibility)
        val at = IntArray(2).also { b.effects.getLocationInWindow(it) }
        assertTrue(at[1] >= b.rootFrame.bottom && at[1] + b.effects.height <= b.tutorialFrame.height)
        val labels = b.fxGrid.labels as ViewGroup
        val backgrounds = b.fxGrid.backgrounds as ViewGroup
        fun states() = (0 until labels.childCount).map { (labels.getChildAt(it) as TextView).text.toString() }
        // Effect 2, held on by the lock: its cell reads FX ON when another effect is picked.
        tapTab(main, 2)
        touchAt(main, b.fxLock, 5f, 5f)
        assertTrue(b.effectsPanel.lockEffect)
        tapTab(main, 0)
        assertFalse(b.effectsPanel.lockEffect)
        assertEquals(listOf("FX OFF", "FX OFF", "FX ON", "FX OFF", "FX OFF"), states())
        assertTrue(backgrounds.getChildAt(2).background.alpha > 0)
        assertEquals(0, backgrounds.getChildAt(0).background.alpha)
        // Back on effect 2 the lock follows its state.
        tapTab(main, 2)
        assertTrue(b.effectsPanel.lockEffect)
        // The XY pad drives the current effect's parameters.
        val pad = b.effectsPanel
        touchAt(main, pad, pad.width / 2f, pad.height / 2f, pad.width * 0.75f to pad.height * 0.5f)
        assertEquals(0.75f, Audio.getCurrentFilterX(), 0.01f)
        // Effect 4 needs an API key the app does not carry: its notice shows once.
        tapTab(main, 4)
        assertEquals(main.getString(R.string.no_api_key), ShadowToast.getTextOfLatestToast())
        tapTab(main, 0)
        tapTab(main, 4)
        assertEquals(1, ShadowToast.shownToastCount())
        touch(main, b.fxButton)
        idle(400L)
        assertEquals(View.GONE, b.panels.effects.visibility)
        assertEquals(View.VISIBLE, b.grids.allowedDeferred.visibility)
    }

    @Test
    fun proModeTogglesTheEngineAndShowsItsTipOnce() {
        val main = openMain()
        main.binding.proButton.performClick()
        assertTrue(Audio.isProMode())
        assertTrue(main.binding.proBadge.isSelected)
        assertTrue(AppPrefs.proTipShown.value)
        main.binding.proButton.performClick()
        assertFalse(Audio.isProMode())
    }

    /** Back from Main: Main's exit ad, then the Menu's exit ad, counted only when it shows (one try in four backs). */
    @Test
    fun backShowsTheExitInterstitialThenClosesAndTheMenuCountsOnlyAShownExitAd() {
        AppPrefs.menuOpenCount.set(0)
        AppPrefs.menuAdsShown.set(0)
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().pause()
        val main = openMain()
        // More than 60 s since the last ad.
        AppPrefs.lastShowTime.value = 0L
        main.binding.backButton.performClick()
        idle(7000L)
        assertTrue(main.isFinishing)
        assertTrue(MainActivity.isStarted)
        assertFalse(MainActivity.exitAdPending)
        // Back on the Menu within a minute of that ad: the Menu's exit ad is refused and not counted.
        menu.resume()
        idle(1000L)
        assertEquals(0, AppPrefs.menuAdsShown.get())
        assertFalse(MainActivity.openedFromMain)
        // Three more backs from Main, then one after a minute on Main: that exit ad shows and counts one.
        for (visit in 1..4) {
            menu.pause()
            val again = openMain()
            if (visit == 4) AppPrefs.lastShowTime.value -= 61_000L
            again.onBackPressedDispatcher.onBackPressed()
            menu.resume()
            idle(1000L)
        }
        assertEquals(1, AppPrefs.menuAdsShown.get())
        assertEquals(1, AppPrefs.menuOpenCount.get())
    }

    /** Runs the screen's clock and frames (the engine lights its pads on the device clock) until [done]. */
    private fun playUntil(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10000L
        while (!done() && System.currentTimeMillis() < deadline) { idle(50L); Thread.sleep(10) }
        return done()
    }

    @Test
    fun padsLightAsTheyPlayAndAGroupsPadsTakeTurnsOutOfProMode() {
        val main = openMain()
        val (beatA, beatB, beatC) = listOf(main.getPad(0), main.getPad(1), main.getPad(2))
        touch(main, beatA)
        assertTrue(beatA.active && beatA.firstTouched)
        // At its bar the engine tells the pad that it plays: the pad leaves its waiting glow for its playing look.
        assertTrue(playUntil { !beatA.firstTouched })
        // Out of pro mode a second pad of the group replaces the first, in the engine and on the pads.
        touch(main, beatB)
        assertFalse(Audio.getPatternTouchState(0))
        assertFalse(beatA.active)
        assertTrue(beatB.active && Audio.getPatternTouchState(1))
        // In pro mode both play.
        touch(main, main.binding.proButton)
        touch(main, beatC)
        assertTrue(beatB.active && beatC.active && Audio.getPatternTouchState(1) && Audio.getPatternTouchState(2))
        // A shot pad with no pattern plays its sound: it flashes for the sound's length.
        val shot = main.getPad(16)
        touch(main, shot)
        assertEquals(shot.globalIndex, Audio.getLastTouchedPattern(0))
        assertTrue(playUntil { shot.rippleFadeDuration == 60000L / Audio.getBPMTime() })
        assertFalse(shot.active)
    }

    /** [pointers] fingers on [view] at its middle, spread 20 px apart, as one event. */
    private fun fingers(view: View, action: Int, pointers: Int = 1): MotionEvent {
        val t = SystemClock.uptimeMillis()
        val ids = Array(pointers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val at = Array(pointers) { MotionEvent.PointerCoords().apply { x = view.width / 2f + it * 20; y = view.height / 2f } }
        return MotionEvent.obtain(t, t, action, pointers, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun aCancelledPressTogglesNoPadAndASecondFingerKeepsTheEffectOn() {
        val main = openMain()
        // A press the system takes back (a parent's scroll) is no tap.
        val pad = main.getPad(0)
        pad.dispatchTouchEvent(fingers(pad, MotionEvent.ACTION_DOWN))
        pad.dispatchTouchEvent(fingers(pad, MotionEvent.ACTION_CANCEL))
        idle()
        assertFalse(pad.active || Audio.getPatternTouchState(0))
        // On the XY pad a second finger landing and lifting leaves the effect on; the last finger's lift ends it.
        touch(main, main.binding.fxButton)
        idle(400L)
        val xy = main.binding.effectsPanel
        xy.dispatchTouchEvent(fingers(xy, MotionEvent.ACTION_DOWN))
        xy.dispatchTouchEvent(fingers(xy, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2))
        xy.dispatchTouchEvent(fingers(xy, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2))
        xy.dispatchTouchEvent(fingers(xy, MotionEvent.ACTION_MOVE))
        assertTrue(Audio.isFXTouched())
        xy.dispatchTouchEvent(fingers(xy, MotionEvent.ACTION_UP))
        assertFalse(Audio.isFXTouched())
    }

    @Test
    fun theBottomBarStaysWholeAndTakesTapsWithThePanelOrASheetOpen() {
        val main = openMain()
        val b = main.binding
        fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]
        val barTop = top(b.bottomBar)
        assertEquals(b.tutorialFrame.height, barTop + b.bottomBar.height)
        for ((button, cover) in listOf(b.fxButton to b.effects, b.actionButton to b.firstSheet, b.voiceButton to b.secondSheet)) {
            touch(main, button)
            idle(400L)
            assertTrue(top(cover) + cover.height <= barTop)
            // A tap on PLAY lands on PLAY, and again to stop.
            touch(main, b.playLabel)
            assertTrue(Audio.getPatternsTouchState())
            touch(main, b.playLabel)
            assertFalse(Audio.getPatternsTouchState())
            if (button === b.fxButton) { touch(main, b.fxButton); idle(400L) }
        }
    }

}
