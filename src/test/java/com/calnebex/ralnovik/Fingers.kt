package com.calnebex.ralnovik

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.core.view.children
import app.ralnovik.ui2.TutorialStepFrame
import app.ui4.ScrollableContainer
import app.ui4.ViewDrawable
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.recycler.editor.PatternRecycler
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/* A user's fingers and the screen's frames, as the tests and the start host give them to the app. */

private fun idle(ms: Long = 0L) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** A finger on [view] at ([x], [y]) of its own, through the window: down, the moves, up. */
fun touchAt(activity: Activity, view: View, x: Float, y: Float, vararg moves: Pair<Float, Float>) = touchAt(activity, view, x, y, 0L, *moves)

/** The same finger, held [holdMs] after it lands as Main draws its frames. */
fun touchAt(activity: Activity, view: View, x: Float, y: Float, holdMs: Long, vararg moves: Pair<Float, Float>) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val t = SystemClock.uptimeMillis()
    val decor = activity.window.decorView
    decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0))
    if (holdMs > 0) { Thread.sleep(holdMs); drawFrames(activity as MainActivity) }
    for ((mx, my) in moves) decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, at[0] + mx, at[1] + my, 0))
    val (ux, uy) = moves.lastOrNull() ?: (x to y)
    decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, at[0] + ux, at[1] + uy, 0))
    idle()
}

/** A finger's tap at the middle of [view], through the window. */
fun touch(activity: Activity, view: View) = touchAt(activity, view, view.width / 2f, view.height / 2f)

/** A finger's press at ([x], [y]) of [view], lifted after [holdMs]; with [toX] it slides there first. */
fun press(view: View, x: Float, y: Float, holdMs: Long = 0L, toX: Float = x) {
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    idle(holdMs)
    for (i in 1..8) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 8, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 100, MotionEvent.ACTION_UP, toX, y, 0))
    idle()
}

/** A press on the grid's step cell of row [row], column [step], where the grid draws it. */
fun pressCell(grid: PatternRecycler, row: Int, step: Int, holdMs: Long = 0L) {
    val rows = PatternRecycler.unwrapRecycler(grid).children.filterIsInstance<ScrollableContainer>()
    val cells = rows[row].children.map { it as ViewDrawable }
    val x = cells.take(step + 1).sumOf { it.width.toDouble() } + cells[step + 1].width / 2 - grid.scrollParams.offset
    val y = rows.take(row).sumOf { it.height.toDouble() } + rows[row].height / 2
    press(grid, x.toFloat(), y.toFloat(), holdMs)
}

/** Swipes that bring the grid's end on screen (it moves on as it draws frames), then a press on its plus cell where it shows. */
fun pressPlusCell(grid: PatternRecycler) {
    val frame = Canvas(Bitmap.createBitmap(grid.width, grid.height, Bitmap.Config.ARGB_8888))
    repeat(6) {
        press(grid, grid.width * 0.9f, grid.height / 2f, toX = grid.width * 0.1f)
        repeat(30) { grid.draw(frame) }
    }
    val x = PatternRecycler.unwrapRecycler(grid).width - grid.scrollParams.offset + grid.plusCell.width / 2
    press(grid, x, grid.height / 2f)
}

/** Frames of Main until the tutorial's step that waits has drawn (its steps run from the overlay's drawing). */
fun drawFrames(main: MainActivity) {
    val decor = main.window.decorView
    repeat(12) {
        val step = main.binding.tutorialFrame.currentStep
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
        idle()
        if (step !is TutorialStepFrame && main.binding.tutorialFrame.currentStep === step) return
    }
}
