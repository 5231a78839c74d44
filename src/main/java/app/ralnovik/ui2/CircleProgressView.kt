/*
 * Draws a ring progress meter: a full track circle, an arc from the top sized by progress over
 * maxValue, and the progress number in the middle. onSizeChanged derives every size from the view
 * size. setProgress stores a clamped target, and onDraw moves animatedProgress toward it frame by
 * frame, invalidating itself until the two meet.
 */
package app.ralnovik.ui2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.datastore.preferences.protobuf.w0_2
import app.pack.cache.PackLoader
import com.calnebex.ralnovik.R
import kotlin.math.abs
import kotlin.math.min

abstract class CircleProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var radius = 0f
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var textHeight = 0
    private var progress = 0
    var maxValue = 0
        set(value) {
            field = value
            // Re-clamps both the target and the drawn value into 0..maxValue, so lowering maxValue
            // never leaves an arc longer than a full circle.
            progress = progress.coerceAtMost(maxValue).coerceAtLeast(0)
            animatedProgress = animatedProgress.coerceAtMost(maxValue.toFloat()).coerceAtLeast(0f)
        }
    var animatedProgress = progress.toFloat()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Eases the drawn arc toward the current progress
        animatedProgress = PackLoader.scaleOffset(progress.toFloat(), animatedProgress, .3f, animatedProgress)
        // Each frame requests another while the eased value is more than 0.01 off; once within
        // that it snaps to the exact target so redrawing stops.
        if (abs(progress - animatedProgress) > 0.01f) {
            invalidate()
        } else {
            animatedProgress = progress.toFloat()
        }

        canvas.drawCircle(width / 2f, height / 2f, radius, trackPaint)
        // The sweep starts at -90 degrees, the top, and covers animatedProgress / maxValue of a
        // circle; for example 50 of 200 sweeps 90 degrees.
        canvas.drawArc(
            width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius,
            -90f, animatedProgress / maxValue * 360, false, arcPaint
        )

        canvas.drawText(progress.toString(), width / 2f, height / 2f + textHeight / 2f, textPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // For a 200 by 100 view the radius is 50, the stroke 6.25 and the text size 50; the radius
        // then shrinks to 46.875 so the stroke, centered on the circle, stays inside the view.
        radius = min(w, h) / 2f
        val strokeWidth = radius / 8f
        trackPaint.strokeWidth = strokeWidth
        arcPaint.strokeWidth = strokeWidth
        textPaint.textSize = strokeWidth * 8
        val bounds = Rect()
        // The height of a digit is kept so onDraw can put the baseline half of it below center,
        // centering the number vertically.
        textPaint.getTextBounds("0", 0, 1, bounds)
        textHeight = bounds.height()
        radius -= strokeWidth / 2f
    }

    init {
        trackPaint.color = context.getColor(2131099651)
        arcPaint.apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            color = context.getColor(2131100328)
        }
        val typeface = w0_2.g(context.assets)
        textPaint.apply {
            this.typeface = typeface
            color = context.getColor(2131100328)
            textAlign = Paint.Align.CENTER
        }
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView, 0, 0)

            // Styled attributes 0, 1 and 2 override the track, arc and text colors, falling back
            // to the colors set above.
            trackPaint.color = typedArray.getColor(0, trackPaint.color)
            arcPaint.color = typedArray.getColor(1, arcPaint.color)
            textPaint.color = typedArray.getColor(2, textPaint.color)

            typedArray.recycle()
        }
    }

    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        trackPaint.color = color
    }
    fun setForegroundColor(color: Int) {
        arcPaint.color = color
    }

    /**
     * With maxValue 100, setProgress(150) stores 100 and setProgress(-5) stores 0.
     */
    fun setProgress(value: Int) {
        progress = value.coerceAtMost(maxValue).coerceAtLeast(0)
        invalidate()
    }
    fun setTextColor(color: Int) {
        textPaint.color = color
    }

    /** The progress shown, already clamped to 0..maxValue. */
    val currentValue: Int
        get() = progress
}
