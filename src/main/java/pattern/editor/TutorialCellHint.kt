/*
 * draw does the work each frame. Its first call finds the MapCell, starts its tap, hold or
 * selection hint, computes its window position and stops the grid following the playhead. Later
 * calls scroll the grid until the cell is visible and, in hold mode, finish the step once a press
 * lasts long enough. onTouch hit-tests presses against cellX and cellY: it records holdStart for
 * draw to read, or finishes tap and toggle steps itself. onStepEnd recomputes the position after
 * the layout moves.
 */
package pattern.editor

import android.graphics.Canvas
import android.view.MotionEvent
import app.ralnovik.ui2.TutorialStep
import app.ui4.ScrollableContainer
import com.calnebex.ralnovik.components.TutorialFrameLayout
import com.calnebex.ralnovik.components.recycler.editor.PatternRecycler

/**
 * Tutorial step that points at a cell of the pattern editor, scrolls the grid until the
 * cell is in view and waits for the user to tap or hold it.
 */
class TutorialCellHint(
    frameLayout: TutorialFrameLayout,
    private val recycler: PatternRecycler,
    private val column: Int,
    private val row: Int,
    private val holdMode: Boolean,
    private val showTip: Boolean,
    private val toggleMode: Boolean,
    private val step: Int,
    private val dismissTip: Boolean,
) : TutorialStep(frameLayout) {

    private var cellX = 0f
    private var cellY = 0f
    private var scrolling = false
    private var pressStart = 0L
    private var tapCount = 0

    var location: IntArray? = null
    var cell: MapCell? = null

    override fun draw(canvas: Canvas?) {
        if (pressStart == 0L) pressStart = System.currentTimeMillis()
        // The window position is read once here, and onStepEnd reads it again.
        if (location == null) location = IntArray(2).also(recycler::getLocationInWindow)

        if (cell == null) {
            // Takes child column + 1 of the row container, so column 0 is its second child.
            val target = (PatternRecycler.unwrapRecycler(recycler)
                .children[row] as ScrollableContainer)
                .children[column + 1] as MapCell
            cell = target
            if (holdMode) {
                cell!!.setHolding(true)
            } else if (toggleMode) {
                if (recycler.tipPopup == null && showTip)
                    recycler.showTipForCell(target, recycler.onLongPressedTip)
                cell!!.setSelectedIndex(step)
            } else {
                target.setTapping(true)
            }
            val position = location!!
            // Example: window x 0, column 3, cellWidth 100, labelWidth 60 and scroll offset 120
            // give cellX 240.
            cellX = position[0] + (column * recycler.cellWidth + recycler.labelWidth) +
                    -(recycler.drawable as ScrollableContainer).horizontalScroller.offset()
            cellY = position[1] + (row * recycler.cellHeight) + recycler.cellPadding / 2f
            // A cell in the right tenth of the frame starts a forward scroll.
            if (cellX >= frameLayout.width * 0.9f) scrolling = true
            // A cell left of the labels (the grid followed the playhead past it) scrolls back into view.
            if (cellX < position[0] + recycler.labelWidth) scrolling = true
            // The grid stops following the playhead, as under a finger, so the cell stays where it is.
            recycler.setRunning(false)
        }

        if (scrolling && cellX < location!![0] + recycler.labelWidth) {
            // Position goes back 0.002 per frame; cellX moves with the grid until the cell clears
            // the labels or the grid is at its start.
            val before = recycler.scrollParams.offset()
            recycler.scrollParams.setPosition(recycler.scrollParams.position() - 0.002f)
            cellX += before - recycler.scrollParams.offset()
            if (cellX >= location!![0] + recycler.labelWidth || before == recycler.scrollParams.offset()) scrolling = false
            hide()
            return
        }

        if (scrolling) {
            // `+ -(-offset)` adds the offset. With a frame 1300 wide, the grid moves forward while
            // cellX exceeds 1000 plus the offset; once in range, cellX takes the offset off.
            if (cellX > frameLayout.width / 1.3f + -(-recycler.scrollParams.offset())) {
                recycler.scrollParams.setPosition(recycler.scrollParams.position() + 0.002f)
            } else {
                scrolling = false
                cellX += (-recycler.scrollParams.offset())
            }
            hide()
        }

        // The hold tip shows once the grid has brought its cell into view.
        if (holdMode && showTip && !scrolling && recycler.tipPopup == null) recycler.showTipForCell(cell!!, recycler.onLongPressTip)

        // holdStart comes from onTouch. The hold finishes after more than 200 ms down or after two
        // releases on the cell, and fires the cell's long-press callback before advancing.
        if (holdMode && (holdStart != 0L || tapCount >= 2)) {
            if (System.currentTimeMillis() - holdStart > 200L || tapCount >= 2) {
                cell!!.longPressCallback?.invoke(cell!!)
                if (dismissTip) {
                    recycler.tipPopup?.dispose()
                    recycler.tipPopup = null
                }
                advance()
                return
            }
            hide()
        }
    }

    override fun onStepEnd() {
        // If the recycler moved up by 50 since the last reading, the tip moves up by 50 so it
        // stays over the cell.
        val previousTop = location?.get(1) ?: 0
        val position = location ?: IntArray(2).also { location = it }
        recycler.getLocationInWindow(position)
        val shift = previousTop - position[1]
        recycler.tipPopup?.let { it.y = it.y - shift }
        if (cell != null) {
            cellX = position[0] + (column * recycler.cellWidth + recycler.labelWidth) +
                    -(recycler.drawable as ScrollableContainer).horizontalScroller.offset()
            cellY = position[1] + (row * recycler.cellHeight) + recycler.cellPadding / 2f
            // A cell that is now far right rewinds the scroll to 0 and scrolls forward again from
            // there.
            if (cellX >= frameLayout.width * 0.9f) {
                recycler.scrollParams.setPosition(0f)
                scrolling = true
            }
        }
        hide()
    }

    /**
     * Time of the current press on the cell, 0 when there is none; onTouch writes it and draw
     * reads it.
     */
    var holdStart = 0L

    override fun onTouch(event: MotionEvent): Boolean {
        val x = event.getX(0)
        val y = event.getY(0)

        if (holdMode) {
            // Any touch outside the cell, or before draw has set location, drops the press; every
            // touch is consumed.
            if (location == null
                || (x <= cellX
                        || x >= cellX + recycler.cellWidth)
                || (y <= cellY
                        || y >= cellY + recycler.cellHeight)
            ) {
                holdStart = 0L
                return true
            }
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                if (holdStart == 0L) {
                    holdStart = System.currentTimeMillis()
                    hide()
                }
            } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                // Each release counts toward the two-tap finish and ends the press.
                tapCount++
                holdStart = 0L
            }

        } else {
            if (location == null) return true
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // The target slot is shifted right by step slot widths of cellHeight - 2 *
                // cellPadding. cellHeight 100, padding 10 and step 2 put it from cellX + 160 to
                // cellX + 160 + cellWidth.
                if (x > cellX + (
                            recycler.cellHeight -
                            recycler.cellPadding * 2f
                            ) * step
                    && x < cellX + (
                            recycler.cellHeight -
                            recycler.cellPadding * 2f
                            ) * step + recycler.cellWidth
                    && y > cellY
                    && y < cellY + recycler.cellHeight
                ) {
                    // Toggle mode clears the selection hint and toggles the step, passing
                    // selectedGroup as the view index; otherwise the cell's own tap callback runs.
                    if (toggleMode) {
                        cell!!.setSelectedIndex(-1)
                        cell!!.setStep(step, recycler.selectedGroup)
                    } else {
                        cell!!.onTap?.invoke(cell!!)
                    }
                    if (dismissTip) {
                        recycler.tipPopup?.dispose()
                        recycler.tipPopup = null
                    }
                    advance()
                }
            }
        }
        return true
    }
}
