package com.calnebex.ralnovik.tutorial

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.billing.AppPrefs
import app.billing.PackCatalog
import app.ralnovik.ui2.HighlightTutorialStep
import app.ralnovik.ui2.TutorialArrowView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import pattern.editor.TutorialCellHint
import com.calnebex.ralnovik.drawFrames
import com.calnebex.ralnovik.touch
import com.calnebex.ralnovik.touchAt
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.AgreementActivity
import com.calnebex.ralnovik.activities.LoadingActivity
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.activities.PremiumActivity
import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import com.calnebex.ralnovik.components.launchpad.PadView
import java.io.File
import tutorial.TutorialScreen
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The tutorial from the Agreement to MainActivity's step script and the between-level popup. */
@RunWith(RobolectricTestRunner::class)
class TutorialTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        AppPrefs.tutorialRun.value = true
        AppPrefs.tutorialLevel.value = 0
        AppPrefs.projectsTipShown.value = false
        AppPrefs.lastShowTime.value = 0L
        SaveAudioFileActivity.audioSaved = false
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        ShadowLog.clear()
    }

    /** Pads 4 and 8 tapped on TAP!: the first level ends with its popup. */
    private fun reachLevelEnd(main: MainActivity): TutorialScreen {
        drawFrames(main)
        tapOnTap(main, main.getPad(4))
        drawFrames(main)
        tapOnTap(main, main.getPad(8))
        drawFrames(main)
        return main.tutorialPopup!!
    }

    /**
     * A pad in the tutorial's countdown ring takes a tap only in the ring's last quarter ("TAP!"). The
     * ring follows the pattern's loop on the engine's clock: the screen is drawn as the clock runs
     * (a quarter of the loop is 1 s at 120 BPM) until the pad turns tappable; the tap switches it on.
     */
    private fun tapOnTap(main: MainActivity, pad: PadView) {
        repeat(20) { if (!pad.isClickable) { drawFrames(main); idle(250) } }
        assertTrue(pad.isClickable)
        touch(main, pad)
        assertTrue(pad.active)
    }

    private fun idle(ms: Long = 0L) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun nextStarted(timeoutMs: Long = 10000L): Intent? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle(100)
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private var agreement: ActivityController<AgreementActivity>? = null

    /** Agreement -> Start -> LoadingActivity -> MainActivity, as the user goes. */
    private fun startTutorial(): MainActivity {
        agreement = Robolectric.buildActivity(AgreementActivity::class.java).setup()
        val agreement = agreement!!.get()
        val base = PackCatalog.defaultPack.baseFile.resolve(agreement)
        val end = System.currentTimeMillis() + 5000
        while (!base.exists() && System.currentTimeMillis() < end) Thread.sleep(20)
        agreement.findViewById<View>(R.id.pulse_button).performClick()
        val loading = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(LoadingActivity::class.java, loading).setup()
        // On the first run the loading screen also opens the premium offer (LoadingActivity): passed over.
        var main = nextStarted()!!
        if (main.component!!.className == PremiumActivity::class.java.name) main = nextStarted()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("isTutorial", false))
        return Robolectric.buildActivity(MainActivity::class.java, main).setup().get().also { idle() }
    }

    /** The bubble's point lies on [view]. */
    private fun pointsAt(bubble: TutorialArrowView, view: View): Boolean {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        return bubble.position.x in at[0]..at[0] + view.width && bubble.position.y in at[1]..at[1] + view.height
    }

    private fun bubbles(group: View): List<TutorialArrowView> = when (group) {
        is TutorialArrowView -> listOf(group)
        is ViewGroup -> (0 until group.childCount).flatMap { bubbles(group.getChildAt(it)) }
        else -> emptyList()
    }

    /** A finger on the middle of the editor's first cell where the grid shows it, held for [holdMs] as the screen draws. */
    private fun tapCell(main: MainActivity, holdMs: Long) {
        val grid = main.binding.firstSheet.binding.patternRecycler
        // The hint scrolls the grid back to the cell a little each frame.
        repeat(300) { if (grid.scrollParams.offset() > 0f) drawFrames(main) }
        // A frame more, as the screen keeps drawing, so the hint places its cell where the grid came to rest.
        drawFrames(main)
        touchAt(main, grid, grid.labelWidth + grid.cellWidth / 2f - grid.scrollParams.offset(),
            grid.cellHeight / 2f + grid.cellPadding / 2f, holdMs)
    }

    private fun logged(name: String) = ShadowLog.getLogsForTag("Analytics").any { it.msg.trim() == name }

    @Test
    fun agreementStartEndsOnMainWithTheFirstBubbleOverItsPad() {
        val main = startTutorial()
        drawFrames(main)
        val bubble = bubbles(main.binding.tutorialFrame).single()
        assertTrue(pointsAt(bubble, main.getPad(4)))
        assertEquals(app.getString(R.string.tutorial_step_4), bubble.text.toString())
        assertTrue(main.binding.tutorialFrame.currentStep is HighlightTutorialStep)
        assertTrue(logged("tutorial_step_10"))
    }

    @Test
    fun tappingTheHighlightedPadAdvances() {
        val main = startTutorial()
        drawFrames(main)
        // A tap away from the pad is held back by the highlight, and so is a tap on the pad before its TAP!.
        touch(main, main.getPad(0))
        assertFalse(main.getPad(0).active)
        repeat(20) { if (main.getPad(4).isClickable) { drawFrames(main); idle(250) } }
        touch(main, main.getPad(4))
        assertEquals(1, main.binding.tutorialFrame.tutorialSteps!!.index)

        tapOnTap(main, main.getPad(4))
        drawFrames(main)
        assertTrue(pointsAt(bubbles(main.binding.tutorialFrame).single(), main.getPad(8)))
        assertEquals(4, main.binding.tutorialFrame.tutorialSteps!!.index)
        assertTrue(logged("tutorial_step_9"))
    }

    @Test
    fun theLevelEndsWithTheBetweenLevelPopup() {
        val main = startTutorial()
        val popup = reachLevelEnd(main)
        assertTrue(popup.window.isShowing)
        assertTrue(logged("tutorial_level_1"))
        assertEquals("Level 1 complete!", popup.titleText.text.toString())
        assertEquals(View.INVISIBLE, popup.skipText.visibility)
        // The count-up runs to 20% at 20 ms a unit, then the button takes clicks; skip shows after 5 s.
        idle(1000)
        assertEquals(app.getString(R.string.progress_text) + " 20%", popup.progressText.text.toString())
        assertTrue(popup.button.isClickable)
        idle(4100)
        assertEquals(View.VISIBLE, popup.skipText.visibility)

        // Next: the level counts up, the popup closes and the next level's script starts: its bubble on EDIT.
        popup.button.performClick()
        idle()
        assertFalse(popup.window.isShowing)
        assertEquals(1, AppPrefs.tutorialLevel.value)
        drawFrames(main)
        assertTrue(pointsAt(main.sessionTracker!!, main.binding.actionButton))
    }

    /**
     * The whole tutorial by taps on what its bubbles point at: pads 4 and 8 on TAP!; EDIT and the hinted
     * cell; EDIT and the held cell; FX and record; the group tabs. Each level ends with its popup, whose
     * Next starts the next level; the last one's button shows the tutorial-end interstitial and ends it.
     */
    @Test
    fun theWholeTutorialRunsByTaps() {
        val main = startTutorial()
        for (level in 1..5) {
            drawFrames(main)
            when (level) {
                1 -> reachLevelEnd(main)
                2, 3 -> {
                    // Each level starts with the editor closed: EDIT opens it.
                    assertEquals(BottomSheetBehavior.STATE_HIDDEN, main.binding.firstSheet.bottomSheetBehavior.state)
                    touch(main, main.binding.actionButton)
                    drawFrames(main)
                    if (level == 2) assertEquals(app.getString(R.string.tutorial_step_10), main.sessionTracker!!.text.toString())
                    assertTrue(main.binding.tutorialFrame.currentStep is TutorialCellHint)
                    tapCell(main, if (level == 3) 300L else 0L)
                    assertFalse(main.binding.tutorialFrame.currentStep is TutorialCellHint)
                }
                4 -> for (view in listOf(main.binding.optionsButton, main.binding.toolButton)) {
                    touch(main, view)
                    drawFrames(main)
                }
                else -> for (tab in listOf(0, 2)) {
                    touch(main, main.getButtonImage(tab))
                    drawFrames(main)
                }
            }
            drawFrames(main)
            idle(6100)
            val popup = main.tutorialPopup!!
            assertTrue(logged("tutorial_level_$level"))
            assertEquals(if (level < 5) "Level $level complete!" else app.getString(R.string.tutorial_ending_title),
                popup.titleText.text.toString())
            ShadowLog.clear()
            popup.button.performClick()
            idle(1000)
            assertFalse(popup.window.isShowing)
        }
        assertTrue(ShadowLog.getLogsForTag("Analytics").map { it.msg }.contains("ad_interstitial_showed placement=tutorial_end"))
        assertFalse(AppPrefs.tutorialRun.value)
        assertTrue(main.isFinishing)
        // The Agreement below comes back (as the system resumes it) and, the tutorial done, opens the Menu.
        agreement!!.pause().resume()
        assertEquals(MenuActivity::class.java.name, nextStarted()?.component?.className)
    }

    /** The Menu's projects tip: a bubble on the projects tab the first time only. */
    @Test
    fun projectsTipShowsOnce() {
        File(app.filesDir, "audio").apply { mkdirs() }.resolve("beat.mp3").writeBytes(ByteArray(64))
        repeat(2) { time ->
            SaveAudioFileActivity.audioSaved = true
            val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
            menu.onWindowFocusChanged(true)
            idle(1100)
            val tip = bubbles(menu.getTutorialLayout()).filter { it.view === menu.binding.navigationButton }
            assertEquals(if (time == 0) 1 else 0, tip.size)
        }
        assertTrue(AppPrefs.projectsTipShown.value)
    }
}
