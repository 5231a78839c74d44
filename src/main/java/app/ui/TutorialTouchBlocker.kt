/*
 * A tutorial step that waits durationMs from its first draw, then advances once the activity's
 * canProceed returns true; every draw before that calls hide. The layout must not be null, and
 * onTouch returns the opposite of touchBlocked.
 */
package app.ui

import android.graphics.Canvas
import android.view.MotionEvent
import app.ralnovik.ui2.TutorialStep
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.TutorialFrameLayout

class TutorialTouchBlocker(
    private val durationMs: Long,
    private val activity: MainActivity,
    private val touchBlocked: Boolean,
    layout: TutorialFrameLayout?
) : TutorialStep(layout!!) {
    private var startTime = -1L

    override fun onTouch(event: MotionEvent): Boolean = !touchBlocked

    override fun draw(canvas: Canvas?) {
        if (startTime == -1L) {
            startTime = System.currentTimeMillis()
        }
        if (System.currentTimeMillis() - startTime >= durationMs && activity.canProceed()) {
            // Resetting to -1 restarts the timer on the next draw, if the step is drawn again.
            startTime = -1L
            advance()
        } else {
            hide()
        }
    }
}
