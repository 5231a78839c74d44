/*
 * Draws a seek bar centered on zero. Each step gets a tick, a line runs from the view's center to
 * the thumb, the thumb is drawn by the superclass, and the signed value progress minus max/2 is
 * drawn under the thumb. Stroke and text sizes scale with the view's height, set in onSizeChanged.
 * A thumb tint recolors the line, the text and, through the text color, the ticks between the
 * center and the thumb.
 */
package com.calnebex.ralnovik.components

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.content.Context
import androidx.appcompat.widget.AppCompatSeekBar
import com.calnebex.ralnovik.R

class SettingSeekBar : AppCompatSeekBar {
    private val textPaint by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    /**
     * Color for the line and for ticks outside the center-to-thumb range.
     */
    private val progressColor by lazy { context.getColor(R.color.progress_fill) }
    private val dividerPaint by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    private val progressPaint by lazy { createProgressPaint(this) }
    private var valueText = "0"
    private val textBounds = Rect()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        val width = getWidth() - getPaddingStart() - getPaddingEnd()

        if (getMax() >= 0) {
            // The loop draws max + 1 ticks spread evenly across the padded track. Each tick is
            // three stroke widths tall.
            for (i in 0..getMax()) {
                val radius = dividerPaint.getStrokeWidth() * 3
                val cx = getPaddingStart() + i * width.toFloat() / getMax()
                // Dividers between the center and the current progress take the text color
                if ((i <= getMax() / 2 && i >= getProgress()) || (i >= getMax() / 2 && i <= getProgress())) {
                    dividerPaint.setColor(textPaint.getColor())
                } else {
                    dividerPaint.color = progressColor
                }
                canvas.drawLine(
                    cx,
                    (getHeight() / 2f) - radius / 2,
                    cx,
                    (getHeight() / 2f) + radius / 2,
                    dividerPaint
                )
            }
        }

        // Padding plus the progress fraction of the padded width, as for the ticks above.
        val progressX = getPaddingStart() + width.toFloat() * getProgress() / getMax()
        // The line starts at the view's own center, which matches the track's center only when
        // start and end padding are equal.
        canvas.drawLine(
            getWidth() / 2f,
            getHeight() / 2f,
            progressX,
            getHeight() / 2f,
            progressPaint
        )

        // Runs after the ticks and the line so that the thumb is drawn over them.
        super.onDraw(canvas)

        // With max 10, progress 7 shows "2" and progress 2 shows "-3". The text is centered on the
        // thumb, with its baseline at the view's bottom edge.
        valueText = (getProgress() - getMax() / 2).toString()
        canvas.drawText(
            valueText,
            progressX,
            getHeight().toFloat(),
            textPaint
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // At a height of 60 px, the text is 20 px, strokes are 3 px and ticks are 9 px tall.
        textPaint.setTextSize(h / 3f)
        textPaint.setTextAlign(Paint.Align.CENTER)
        textPaint.getTextBounds(valueText, 0, valueText.length, textBounds)
        dividerPaint.setStrokeWidth(h / 20f)
        progressPaint.setStrokeWidth(h / 20f)
    }

    override fun setThumbTintList(tint: ColorStateList?) {
        super.setThumbTintList(tint)
        if (tint != null) {
            // Ticks read textPaint's color at draw time, so the divider color set here is replaced
            // on the next draw.
            progressPaint.setColor(tint.defaultColor)
            dividerPaint.setColor(tint.defaultColor)
            textPaint.setColor(tint.defaultColor)
        }
    }

    companion object {
        private fun createProgressPaint(bar: SettingSeekBar): Paint {
            val paint = Paint()
            // Round caps give both ends of the center-to-thumb line rounded tips.
            paint.strokeCap = Paint.Cap.ROUND
            paint.color = bar.progressColor
            return paint
        }
    }
}
