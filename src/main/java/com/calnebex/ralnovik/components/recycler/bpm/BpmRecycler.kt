/*
 * A horizontal, snapping strip of BPM labels from 20 to 200 in steps of 2, padded with blank cells
 * at both ends, with a fixed rounded outline in the centre marking the current value and fade
 * gradients at both edges. onSizeChanged measures the cell width, highlights the cell for bpm and
 * scrolls to it. On every onDraw the scroll position is turned back into a BPM, sent to
 * Audio.instance when it differs, and the white highlight moves to the matching cell. The cell
 * index and the BPM both come from the same k2_2.o(scroll / cellWidth) value, so they stay in
 * step.
 */
package com.calnebex.ralnovik.components.recycler.bpm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import com.google.android.gms.internal.measurement.k2_2
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.data.Audio
import com.calnebex.core.components.internal.Cell
import app.ui4.DrawableView
import app.ui4.Orientation
import com.calnebex.core.components.internal.Recycler

class BpmRecycler : DrawableView {

    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Number of blank padding cells on each side: 6 on tablets, 4 otherwise.
     */
    private var cellOffset = 4
    private var bpmPending = false

    /**
     * Edge fade over the left twelfth of the view, going from opaque at the edge to transparent;
     * its bounds use the size at first access and are reset in onSizeChanged.
     */
    private val leftGradient: GradientDrawable by lazy {
        GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0xFF312f39.toInt(), 0x00312f39)
        ).apply {
            alpha = 200
            bounds = Rect(0, 0, width / 12, height)
        }
    }

    private val rightGradient: GradientDrawable by lazy {
        GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0x00312f39, 0xFF312f39.toInt())
        ).apply {
            alpha = 200
            bounds = Rect(width * 11 / 12, 0, width, height)
        }
    }

    private var cellWidth = 0f
    /**
     * -1 means no cell is highlighted yet.
     */
    private var selectedCell = -1
    /**
     * The BPM this view holds. The constructor sets it to 20, and onSizeChanged scrolls to it.
     */
    var bpm = ZERO_VALUE

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        cellOffset = if (context.resources.getBoolean(R.bool.tablet)) 6 else 4

        drawable = Recycler(this)

        (drawable as Recycler).run {
            reversed = true
            verticalScroller.enabled = false
            horizontalScroller.snapping = true
            orientation = Orientation.HORIZONTAL
        }

        // Extra cells on both sides let the first and last BPM values reach the center
        for (value in 20 - cellOffset * 2..200 + cellOffset * 2 step 2) {
            (drawable as Recycler).children.add(BpmTextCell((drawable as Recycler).view).apply {
                // normalColor is stored per cell so a cell can get its grey back when it loses the
                // highlight.
                normalColor = Color.parseColor("#91909a")
                setTextColor(normalColor)
                centerText = context2.resources.getBoolean(R.bool.tablet)

                // Padding cells get no label and no tap handler.
                if (value in 20..200) {
                    label = "$value"
                    onTap = BpmTap(this@BpmRecycler, value)
                }
            })
        }

        indicatorPaint.run {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }

        selectedCell = ZERO_VALUE - 1
        bpm = ZERO_VALUE + 20
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        leftGradient.draw(canvas)
        rightGradient.draw(canvas)

        // The outline is one cell wide and centred. It is inset by half the stroke width at top
        // and bottom so the 3 px stroke is not clipped.
        val rawLeft = (width - cellWidth) * 0.5f
        val rawTop = indicatorPaint.strokeWidth * 0.5f
        val rawRight = (width + cellWidth) * 0.5f
        val rawBottom = height - indicatorPaint.strokeWidth * 0.5f
        val radius = cellWidth / 10f

        canvas.drawRoundRect(
            rawLeft,
            rawTop,
            rawRight,
            rawBottom,
            radius,
            radius,
            indicatorPaint
        )

        val cells = (drawable as Recycler).children
        // A negative scroll position returns from onDraw after the outline is drawn, skipping the
        // BPM update.
        val bpmScroll = (drawable as Recycler).horizontalScroller.position().let {
            if (it >= 0f) it
            else return
        }
        val bpm = k2_2.o(bpmScroll / cellWidth) * 2 + ZERO_VALUE + 20

        if (bpm in 20..200) {
            Audio.instance.run {
                // The highlight moves only when the computed value differs from the BPM Audio
                // already holds.
                if (getBPMTime() != bpm) {
                    setBpmTimeAndNotify(bpm)
                    // The stored bpm follows the scroll unless a pending target differs from it.
                    if (!bpmPending || this@BpmRecycler.bpm == bpm) {
                        this@BpmRecycler.bpm = bpm
                        bpmPending = false
                    }

                    if (selectedCell > -1) {
                        (cells[selectedCell] as BpmTextCell).setTextColor((cells[selectedCell] as BpmTextCell).normalColor)
                    }

                    this@BpmRecycler.selectedCell = cellOffset + k2_2.o(bpmScroll / cellWidth)
                    (cells[selectedCell] as BpmTextCell).setTextColor(Color.WHITE)
                }
            }
        }

        // While bpmPending is set and the strip is idle, each frame nudges the scroller a quarter
        // cell toward the stored bpm.
        if (bpmPending && !(drawable as Recycler).isScrolling) {
            (drawable as Recycler).horizontalScroller.scrollTo(
                bpmScroll + cellWidth / 4f * if (this.bpm > bpm) 1 else -1
            )
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (width > 0 && height > 0) {
            // Reassigning the bounds makes the gradients follow the new view size.
            leftGradient.bounds = Rect(0, 0, width / 12, height)
            rightGradient.bounds = Rect(width * 11 / 12, 0, width, height)

            // The first cell's width is used as the width of every cell in the index and scroll
            // calculations.
            cellWidth = ((drawable as Recycler).children.get(0) as Cell).width

            if (selectedCell > -1) {
                ((drawable as Recycler).children.get(selectedCell) as BpmTextCell).let {
                    it.setTextColor(it.normalColor)
                    it.highlighted = false
                }
            }

            // The stored bpm maps to a cell past the padding; e.g. bpm 120 with offset 4 gives
            // cell 54 and a scroll of 50 cell widths.
            selectedCell = cellOffset + (bpm - 20) / 2
            ((drawable as Recycler).children.get(selectedCell) as BpmTextCell).let {
                it.setTextColor(Color.WHITE)
                it.highlighted = true
            }

            (drawable as Recycler).horizontalScroller.scrollTo((bpm - 20) / 2 * cellWidth)
        }
    }

    companion object {
        private const val ZERO_VALUE = 0
    }
}
