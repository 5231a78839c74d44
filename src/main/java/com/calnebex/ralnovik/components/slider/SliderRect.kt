/*
 * Draws a rounded-rectangle slider: a stroked outline plus a fill clipped to the left part of the
 * width set by offset. Horizontal drags move offset by drag distance times sensitivity, clamp it
 * through setOffset and report it to action, while touch down and up run touchAction. The outline
 * path is rebuilt in onDraw only when needsPathRebuild has been set by construction or a size
 * change.
 */
package com.calnebex.ralnovik.components.slider

import a8.OffsetListener
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.calnebex.ralnovik.R

class SliderRect : View {

    /**
     * X of the previous touch event; each move adds only the distance travelled since this point.
     */
    private var lastTouchX = 0.0f

    var action: OffsetListener? = null
    var touchAction: Runnable? = null

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        init()
    }

    private fun init() {
        strokePaint.color = context.getColor(
            R.color.BeatSound
        )
        fillPaint.color = context.getColor(
            R.color.EmptyPackView
        )
        strokePaint.style = Paint.Style.STROKE
        needsPathRebuild = true
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outlinePath = Path()
    private val clipPath = Path()

    // -1 marks an offset that has not been set yet
    private var offset = -1.0f
    /**
     * Scales drag distance into offset change; at 1, dragging across the full width changes offset
     * by 1.
     */
    private var sensitivity = 1.0f
    private var needsPathRebuild = false

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        needsPathRebuild = true
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (needsPathRebuild) {
            // Stroke width scales with height. For example, height 100 gives a 5 px stroke and an
            // outline inset 5 px from each edge, which keeps the stroke inside the view.
            val radius = (height / 20.0f)
            strokePaint.strokeWidth = radius
            outlinePath.rewind()
            (radius).let {
                outlinePath.addRoundRect(
                    it,
                    it,
                    (width - it),
                    (height - it),
                    20.0f,
                    20.0f,
                    Path.Direction.CW
                )
            }
            // The outline is rebuilt on the next draw whenever the size changes.
            needsPathRebuild = false
        }
        if (offset == -1.0f) {
            offset = width.toFloat()
        }
        clipPath.rewind()
        clipPath.addRect(
            0f,
            0f,
            width * offset,
            height.toFloat(),
            Path.Direction.CW
        )
        // Intersecting with the outline gives the fill the same rounded corners as the stroke.
        clipPath.op(
            outlinePath,
            Path.Op.INTERSECT
        )
        canvas?.drawPath(
            clipPath,
            fillPaint
        )
        canvas?.drawPath(
            outlinePath,
            strokePaint
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                lastTouchX = event!!.x
                touchAction?.run()
            }
            MotionEvent.ACTION_MOVE -> {
                // Example: with width 200, sensitivity 1 and a 50 px drag to the right, offset
                // grows by 0.25, and setOffset then clamps it to 0..1 before the listener sees it.
                offset += ((event!!.x - lastTouchX) * sensitivity / width)
                lastTouchX = event.x
                setOffset(offset)
                action?.onOffsetChanged(offset)
            }
        }
        // Returning true for every event keeps move events coming to this view.
        return true
    }

    fun setColor(color: Int) {
        strokePaint.color = color
        fillPaint.color = color
        fillPaint.alpha = 50
        invalidate()
    }

    fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
    }

    fun setOffset(offset: Float) {
        this.offset = when {
            offset < 0.0f -> 0.0f
            offset > 1.0f -> 1.0f
            else -> offset
        }
        invalidate()
    }

    fun setSensitivity(sensitivity: Float) {
        this.sensitivity = sensitivity
    }

}
