package com.calnebex.ralnovik.data

import android.content.Intent
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.ui4.Orientation
import app.ui4.ScrollableContainer
import app.ui4.ViewDrawable
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.LoadingActivity
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.recycler.editor.PatternRecycler
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pattern.editor.MapCell
import java.io.File
import java.time.Duration

/** The native engine stand-in, loaded by the app (RalnoVik -> SecurityConfig.loadNativeLib), driven by its screens. */
@RunWith(RobolectricTestRunner::class)
class NativeEngineTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openMain(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .putExtra("pack", "Sahara")): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

    /** The editor's grid cell of (row, step), as the pattern editor built it. */
    private fun cell(recycler: PatternRecycler, row: Int, step: Int): MapCell =
        PatternRecycler.unwrapRecycler(recycler).children.flatMap { (it as? ScrollableContainer)?.children ?: emptyList() }
            .filterIsInstance<MapCell>().first { it.patternIndex == row && it.trackIndex == step }

    /** Where a drawable lies inside the recycler, laid out as ScrollableContainer lays out its children. */
    private fun locate(node: ScrollableContainer, target: ViewDrawable, x0: Float, y0: Float): PointF? {
        var x = x0 - node.horizontalScroller.offset
        var y = y0 - node.verticalScroller.offset
        for (child in node.children) {
            child as ViewDrawable
            if (child === target) return PointF(x + child.width / 2, y + child.height / 2)
            if (child is ScrollableContainer) locate(child, target, x, y)?.let { return it }
            if (child.visibility == View.GONE) continue
            if (node.orientation == Orientation.HORIZONTAL) x += child.width else y += child.height
        }
        return null
    }

    private fun tap(recycler: PatternRecycler, cell: MapCell) {
        val at = locate(recycler.drawable as ScrollableContainer, cell, 0f, 0f)!!
        val t = SystemClock.uptimeMillis()
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0))
        idle()
    }

    @Test
    fun stepSetInTheEditorLetsTheLaunchpadPadPlay() {
        val main = openMain()
        val pad = main.getPad(4)
        // Group 1's pattern 4 is empty: its pad cannot be switched on.
        pad.performClick(); idle()
        assertFalse(Audio.getPatternTouchState(4))

        // EDIT opens the pattern editor on it; a tap on row 2, step 3 sets that pad state in the engine.
        main.binding.groupSelector.getChildAt(1).performClick()
        main.binding.actionButton.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, main.binding.firstSheet.bottomSheetBehavior.state)
        val recycler = main.binding.firstSheet.cellsMap
        val step = cell(recycler, 2, 3)
        assertFalse(step.isExpanded)
        tap(recycler, step)
        assertTrue(Audio.getPadRecordState(2, 3))
        assertTrue(step.isExpanded)

        // The launchpad reads it back: the pad now plays and the play label turns to STOP.
        pad.performClick(); idle()
        assertTrue(Audio.getPatternTouchState(4))
        assertEquals(main.getString(R.string.tt_stop), main.binding.playLabel.text.toString())
    }

    /** A format-1 MIDI file: a tempo track (100 BPM) and pattern 0 with one note 50 at tick 96 (row 2, step 4). */
    private fun midi(): ByteArray {
        fun track(vararg b: Int) = byteArrayOf(0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, b.size.toByte()) + b.map { it.toByte() }
        return byteArrayOf(0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 1, 0, 2, 0, 96) +
            track(0, 0xFF, 0x51, 3, 0x09, 0x27, 0xC0, 0, 0xFF, 0x2F, 0) +
            track(0x60, 0x99, 50, 100, 4, 0x89, 50, 0, 0, 0xFF, 0x2F, 0)
    }

    @Test
    fun openingAPackReadsItsMidiIntoPatterns() {
        val app = RuntimeEnvironment.getApplication()
        // The pack is downloaded: its base and its MIDI are in its folder, no project saved yet.
        val dir = File(app.filesDir, "Sahara").apply { mkdirs() }
        File(dir, "pack.mp3.base").writeBytes(ByteArray(64))
        File(dir, "midi.mid").writeBytes(midi())
        File(dir, "project.save").delete()

        // LoadingActivity opens the pack in the engine (NetMemory.openPackBase, openProject), then asks for MainActivity.
        val loading = Robolectric.buildActivity(LoadingActivity::class.java,
            Intent(app, LoadingActivity::class.java).putExtra("pack", "Sahara")).setup().get()
        val deadline = System.currentTimeMillis() + 20000
        var next: Intent? = null
        while (next == null && System.currentTimeMillis() < deadline) {
            idle(); Thread.sleep(50)
            next = shadowOf(loading).nextStartedActivity
        }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)

        // The launchpad: pattern 0 holds the file's note and plays; pattern 1 has none and stays off. BPM from the file.
        val main = openMain(next)
        assertEquals(main.getString(R.string.main_bpm_format, 100), main.binding.bpmText.text.toString())
        main.getPad(1).performClick(); idle()
        assertFalse(Audio.getPatternTouchState(1))
        main.getPad(0).performClick(); idle()
        assertTrue(Audio.getPatternTouchState(0))

        // The pattern editor shows the note as the one set pad state: row 2, step 4.
        main.binding.actionButton.performClick(); idle()
        val recycler = main.binding.firstSheet.cellsMap
        assertTrue(cell(recycler, 2, 4).isExpanded)
        assertFalse(cell(recycler, 2, 5).isExpanded)
        assertFalse(cell(recycler, 3, 4).isExpanded)
    }
}
