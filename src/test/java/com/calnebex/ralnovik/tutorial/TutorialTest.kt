package com.calnebex.ralnovik.tutorial

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.billing.AppPrefs
import app.billing.PackCatalog
import app.ralnovik.ui2.HighlightTutorialStep
import app.ralnovik.ui2.TutorialArrowView
import app.ralnovik.ui2.TutorialStepFrame
import app.ui.TutorialTouchBlocker
import com.calnebex.ralnovik.data.Audio
import com.google.android.material.bottomsheet.BottomSheetBehavior
import pattern.editor.TutorialCellHint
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

    /** Each target of the level tapped (pads 4 and 8 on TAP!, or the group tabs 0 and 2 of the last level). */
    private fun reachLevelEnd(main: MainActivity): TutorialScreen {
        draw(main)
        if (AppPrefs.tutorialLevel.value == 0) {
            tapOnTap(main, main.getPad(4))
            draw(main)
            tapOnTap(main, main.getPad(8))
        } else {
            tap(main, main.getButtonImage(0))
            draw(main)
            tap(main, main.getButtonImage(2))
        }
        draw(main)
        return main.tutorialPopup!!
    }

    /**
     * A pad in the tutorial's countdown ring takes a tap only in the ring's last quarter ("TAP!"). The
     * ring follows the pad's pattern loop, which the engine stand-in runs only for a playing pattern:
     * its loop is started here, then the screen is drawn until the pad turns tappable.
     */
    private fun tapOnTap(main: MainActivity, pad: PadView) {
        Audio.setPatternTouchState(pad.globalIndex, true)
        val end = System.currentTimeMillis() + 6000
        while (!pad.isClickable && System.currentTimeMillis() < end) {
            draw(main)
            Thread.sleep(50)
        }
        assertTrue(pad.isClickable)
        tap(main, pad)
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

    /** Agreement -> Start -> LoadingActivity -> MainActivity, as the user goes. */
    private fun startTutorial(): MainActivity {
        val agreement = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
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

    /**
     * Frames of the screen until a step that waits has drawn once (steps run from the overlay's drawing;
     * a step that ends asks for the next; a highlight finds its view when drawn).
     */
    private fun draw(main: MainActivity) {
        val decor = main.window.decorView
        repeat(12) {
            val step = main.binding.tutorialFrame.currentStep
            decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
            idle()
            if (step !is TutorialStepFrame && main.binding.tutorialFrame.currentStep === step) return
        }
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

    /** A tap at the middle of [view], through the window. */
    private fun tap(main: MainActivity, view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    private fun logged(name: String) = ShadowLog.getLogsForTag("Analytics").any { it.msg.trim() == name }

    @Test
    fun agreementStartEndsOnMainWithTheFirstBubbleOverItsPad() {
        val main = startTutorial()
        draw(main)
        val bubble = bubbles(main.binding.tutorialFrame).single()
        assertTrue(pointsAt(bubble, main.getPad(4)))
        assertEquals(app.getString(R.string.tutorial_step_4), bubble.text.toString())
        assertTrue(main.binding.tutorialFrame.currentStep is HighlightTutorialStep)
        assertTrue(logged("tutorial_step_10"))
    }

    @Test
    fun tappingTheHighlightedPadAdvances() {
        val main = startTutorial()
        draw(main)
        // A tap away from the pad is held back by the highlight, and so is a tap on the pad before its TAP!.
        tap(main, main.getPad(0))
        assertFalse(main.getPad(0).active)
        tap(main, main.getPad(4))
        assertEquals(1, main.binding.tutorialFrame.tutorialSteps!!.index)

        tapOnTap(main, main.getPad(4))
        draw(main)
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
        draw(main)
        assertTrue(pointsAt(main.sessionTracker!!, main.binding.actionButton))
    }

    /** From level 4 the main button shows the tutorial-end interstitial, then the tutorial ends on the menu. */
    @Test
    fun theLastLevelShowsTheTutorialEndInterstitial() {
        AppPrefs.tutorialLevel.value = 4
        val main = startTutorial()
        val popup = reachLevelEnd(main)
        assertTrue(logged("tutorial_level_5"))
        assertEquals(app.getString(R.string.tutorial_ending_title), popup.titleText.text.toString())
        idle(2100)
        ShadowLog.clear()
        popup.button.performClick()
        idle(1000)
        assertTrue(ShadowLog.getLogsForTag("Analytics").map { it.msg }.contains("ad_interstitial_showed placement=tutorial_end"))
        assertEquals(true, popup.adShown)
        assertFalse(popup.window.isShowing)
        assertFalse(AppPrefs.tutorialRun.value)
        assertTrue(main.isFinishing)
    }

    /** Level 2's own script: EDIT opens the pattern editor, then a bubble over the sheet and a cell to tap. */
    @Test
    fun theEditorLevelWaitsForTheEditorThenPointsIntoIt() {
        AppPrefs.tutorialLevel.value = 1
        val main = startTutorial()
        draw(main)
        assertEquals(app.getString(R.string.tutorial_step_36), main.sessionTracker!!.text.toString())
        assertTrue(main.binding.tutorialFrame.currentStep is TutorialTouchBlocker)
        // The step lets the touch through: EDIT opens the editor, and the script goes on.
        tap(main, main.binding.actionButton)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, main.binding.firstSheet.bottomSheetBehavior.state)
        draw(main)
        assertTrue(logged("tutorial_step_8"))
        assertEquals(app.getString(R.string.tutorial_step_10), main.sessionTracker!!.text.toString())
        assertTrue(main.binding.tutorialFrame.currentStep is TutorialCellHint)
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
