/*
 * Draws a rounded outlined box whose fill grows from the left in proportion to offset / maxVolume,
 * with quarter ticks and a percentage label, and lets a horizontal drag change that value.
 * onSizeChanged builds the outline path and stroke sizes that onDraw clips against, so nothing
 * fills before the first layout. Each drag step adds a width-scaled delta to offset. The offset
 * setter clamps it and redraws, and the clamped value is then passed to
 * Audio.setActivePatternVolume.
 */
package com.calnebex.ralnovik.components.slider

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.datastore.preferences.protobuf.w0_2
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.data.Audio

@SuppressLint("CustomViewStyleable")
class VolumeRect(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val label: String
    /**
     * The x of the last touch event; the next move measures its delta from here.
     */
    private var lastTouchX = 0f
    private val backgroundPaint: Paint = Paint()

    private val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var cornerRadius = 0f


    private val roundRectPath = Path()

    private val textPaint: Paint

    var onTouchAction: () -> Unit = {}
    fun setTextColor(color: Int) {
        textPaint.color = color
        invalidate()
    }

    fun setStrokeColor(strokeColor: Int) {
        strokePaint.color = strokeColor
        invalidate()
    }

    override fun setBackgroundColor(backgroundColor: Int) {
        backgroundPaint.color = backgroundColor
        invalidate()
    }

    /**
     * Changes only the fill's alpha and asks for no redraw, so it shows at the next draw.
     */
    fun setAlpha(alpha: Int) {
        backgroundPaint.alpha = alpha
    }

    var offset = 1f
        set(volume) {
            // Compares before clamping, so a value already pinned at 0 or maxVolume that is pushed
            // further still redraws.
            if (field != volume) invalidate()
            // Clamp into [0, maxVolume]
            field = when {
                volume < 0f -> 0f
                volume > maxVolume -> maxVolume
                else -> volume
            }
        }

    private var maxVolume = 1f

    fun setMaxValue(maxVolume: Int) {
        // Takes a percentage, so 150 allows offsets up to 1.5; the current offset is not clamped
        // again until it is next set.
        this.maxVolume = maxVolume / 100F
    }

    var sensitivity = 1f
    private val clipPath = Path()

    init {
        textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GRAY
            textAlign = Paint.Align.CENTER
            typeface = w0_2.g(context.assets)
        }
        label = resources.getString(R.string.volume)

        backgroundPaint.color = context.getColor(R.color.colorPrimaryDark)

        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeCap = Paint.Cap.ROUND


        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.VolumeRect, 0, 0)
            setBackgroundColor(a.getColor(0, Color.WHITE))
            setStrokeColor(a.getColor(2, Color.WHITE))
            setTextColor(a.getColor(3, Color.WHITE))
            offset = a.getFloat(1, 1f)
            a.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val halfStroke = strokePaint.strokeWidth

        clipPath.rewind()
        // Right edge example: width 400 and offset 0.5 give 200 when maxVolume is 1, and 100 when
        // it is 2.
        clipPath.addRect(
            halfStroke,
            halfStroke,
            width * offset / (maxVolume),
            height - halfStroke,
            Path.Direction.CW
        )
        // Intersecting with the outline makes the fill follow the rounded corners.
        clipPath.op(roundRectPath, Path.Op.INTERSECT)

        canvas.drawPath(clipPath, backgroundPaint)
        canvas.drawPath(roundRectPath, strokePaint)

        // Quarter tick marks on the top and bottom edges
        for (i in 1..3) {
            // Ticks at a quarter, half and three quarters of the width, one stroke width long,
            // from the top and bottom edges inward.
            canvas.drawLine(
                width * i / 4f,
                halfStroke,
                width * i / 4f,
                halfStroke * 2,
                strokePaint
            )
            canvas.drawLine(
                width * i / 4f,
                height - halfStroke,
                width * i / 4f,
                height - halfStroke * 2,
                strokePaint
            )
        }

        // Truncates, so 0.257 shows 25%, and with maxVolume 1.5 the label can reach 150%.
        canvas.drawText(
            "$label: ${(offset * 100).toInt()}%",
            width / 2f,
            (height + halfStroke) / 2 + textPaint.textSize / 4,
            textPaint
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        textPaint.textSize = height / 4F
        textPaint.strokeWidth = height / 4.5F
        cornerRadius = resources.getDimension(R.dimen.default_corner_radius)
        // Height 100 gives a stroke of 5 and a text size of 25, so the label baseline sits at 52.5
        // + 6.25 = 58.75.
        strokePaint.strokeWidth = height / 20f
        roundRectPath.rewind()
        // The outline is inset by one stroke width on every side, and the fill clip uses the same
        // path.
        roundRectPath.addRoundRect(
            strokePaint.strokeWidth,
            strokePaint.strokeWidth,
            width - strokePaint.strokeWidth,
            height - strokePaint.strokeWidth,
            cornerRadius,
            cornerRadius,
            Path.Direction.CW
        )
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Resetting on down, up and cancel keeps a later gesture from jumping by the gap
                // since the previous one.
                lastTouchX = event.x
                onTouchAction.invoke()
            }

            MotionEvent.ACTION_MOVE -> {
                // With width 400, maxVolume 1 and sensitivity 1, a 100 px drag adds 0.25. With
                // maxVolume 2 the same drag adds 0.5.
                offset += (event.x - lastTouchX) * sensitivity * maxVolume / width
                lastTouchX = event.x
                // Reads offset after the setter, so the engine gets the clamped value.
                Audio.setActivePatternVolume(offset)
            }

            else -> {}
        }
        return true
    }
}
