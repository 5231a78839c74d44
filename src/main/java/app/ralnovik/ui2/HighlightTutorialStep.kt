/*
 * Dims the whole overlay except a rounded rectangle over one target view, and lets touches inside
 * that rectangle reach the target. A press that goes down and comes up inside the rectangle
 * advances the tutorial. The first draw caches the target's window location and the cutout path,
 * so later moves of the target are not picked up. Until that first draw, onTouch has no location
 * and ignores touches, yet it still consumes every event.
 */
package app.ralnovik.ui2

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Region
import android.view.MotionEvent
import android.view.View

import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.TutorialFrameLayout
import app.core2.AppUtils

class HighlightTutorialStep(frameLayout: TutorialFrameLayout, private val target: View) :
    TutorialStep(frameLayout) {

    /**
     * Null until the first draw; onTouch skips all handling while it is null.
     */
    private var anchorLocation: IntArray? = null
    private var highlightPath: Path? = null

    override fun draw(canvas: Canvas?) {
        if (anchorLocation == null) {
            anchorLocation = IntArray(2).also {
                target.getLocationInWindow(it)
            }
        }

        if (highlightPath == null) {
            highlightPath = Path().apply {
                // The cutout gets 10 dp rounded corners and matches the target's measured size at
                // the cached location.
                AppUtils.dpToPx(10f).let { cornerRadius ->
                    anchorLocation?.let { location ->
                        addRoundRect(
                            location[0].toFloat(),
                            location[1].toFloat(),
                            location[0].toFloat() + target.measuredWidth,
                            location[1].toFloat() + target.measuredHeight,
                            cornerRadius,
                            cornerRadius,
                            Path.Direction.CW
                        )
                    }
                }
            }
        }

        // Darken everything except the highlighted view
        highlightPath?.let {
            // Clipping with DIFFERENCE excludes the rounded rectangle, so the fill below darkens
            // only the area outside the target.
            canvas?.clipPath(it, Region.Op.DIFFERENCE)
            canvas?.drawColor(frameLayout.context.getColor(R.color.transparent_black))
            val x = canvas?.width?.div(2f) ?: 0f
            val y = canvas?.height?.div(2f) ?: 0f
            val lines = "".split("\n")
            // The first baseline starts (lines − 1) line heights above the vertical centre, so
            // three lines of height 40 would start at y − 80.
            var lineY = (y - (strokePaint.descent() - strokePaint.ascent()) * (lines.size - 1))
            lines.forEach { line ->
                canvas?.drawText(line, x, lineY, strokePaint)
                // The translucent stroked copy is drawn first and the filled copy on top of it,
                // which outlines the text.
                canvas?.drawText(line, x, lineY, textPaint)
                lineY += strokePaint.descent() - strokePaint.ascent()
            }
        }
    }

    /**
     * True after a DOWN inside the target, so only a DOWN followed by an UP, both inside, advances
     * the step.
     */
    var pressed = false

    override fun onTouch(event: MotionEvent): Boolean {
        anchorLocation?.let { location ->
            if (target.isClickable) {
                // Strict bounds test against the cached location and measured size, so touches
                // exactly on an edge are not forwarded.
                if (event.x > location[0] &&
                    event.x < location[0] + target.measuredWidth &&
                    event.y > location[1] &&
                    event.y < location[1] + target.measuredHeight
                ) {
                    // The copy moves coordinates into the target's local space: a touch at (150,
                    // 420) over a target at (100, 400) becomes (50, 20).
                    val forwarded = MotionEvent.obtain(
                        event.downTime,
                        event.eventTime,
                        event.actionMasked,
                        event.x - location[0],
                        event.y - location[1],
                        event.metaState
                    )
                    target.onTouchEvent(forwarded)
                    // Returns the copy to the MotionEvent pool once the target has handled it.
                    forwarded.recycle()
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) pressed = true
                    if (event.actionMasked == MotionEvent.ACTION_UP) {
                        if (pressed) {
                            advance()
                        }
                        // Cleared on every UP inside, so a later UP without a new DOWN does not
                        // advance again.
                        pressed = false
                    }
                }
            }
        }
        // Returning true makes the foreground overlay's `||` skip normal dispatch, so its children
        // never get these events.
        return true
    }
}
