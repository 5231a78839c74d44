/*
 * Draws a horizontal track with a rounded thumb and keeps the thumb in step with a ScrollParams.
 * While the thumb rests, each draw places it at the position matching scrollParams.fraction(). A
 * touch only sets a target x in offset; later draws ease thumbX toward it and push the matching
 * fraction back through scrollToFraction. onSizeChanged must run first, because thumbWidth and the
 * stroke widths start at zero. A separate loop, started by the invalidate property, keeps frames
 * coming and, when patternActive is set, marks the selected pattern's position with a dot.
 */
package com.calnebex.ralnovik.components.recycler.scroll

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.data.Audio
import kotlin.math.abs
import app.pack.cache.PackLoader
import app.ui4.ScrollParams
import com.calnebex.ralnovik.components.launchpad.ElapsedTimer
import com.calnebex.core.CalnebexActivity

@SuppressLint("CustomViewStyleable")
class RecyclerScroll : View {

    /**
     * Each inset is 25 dp, converted to pixels once; every position mapping subtracts both.
     */
    private val paddingStart: Float
    private val paddingEnd: Float

    init {
        paddingStart = CalnebexActivity.dpToPx(25.0f)
        paddingEnd = CalnebexActivity.dpToPx(25.0f)
    }

    private val backgroundPaint = Paint()
    private val foregroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var scrollable = true
    private var thumbWidth = 0f
    /**
     * thumbX is the drawn thumb centre and offset is the target centre, both pixel x values; only
     * their exact equality puts the thumb in rest mode.
     */
    private var thumbX = 0f
    private var offset = 0f
    private val ticker = ElapsedTimer()

    /**
     * Read while at rest and written while easing; when null the thumb still eases, but nothing
     * scrolls.
     */
    var scrollParams: ScrollParams? = null
    var patternActive = false

    var onTouchAction: () -> Unit = {}
    /**
     * Setting true posts a redraw, and onDraw then keeps asking for frames until this is set
     * false; postInvalidate lets the setter run off the UI thread.
     */
    var invalidate = false
        set(value) {
            if (value) postInvalidate()
            field = value
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        foregroundPaint.color = context.getColor(R.color.white_3)
        backgroundPaint.color = context.getColor(R.color.white_7)

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.RecyclerScroll, 0, 0)
            scrollable = a.getBoolean(0, true)
            a.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val tickDelta = ticker.elapsedMillis().toFloat()
        // Scales the easing step to frame time: 11.1 ms gives 1 and 22.2 ms gives 2, while a zero
        // reading falls back to 1.
        val timeRatio = if (tickDelta > 0f) tickDelta / 11.1f else 1F

        val backgroundPaintWidth = backgroundPaint.strokeWidth / 2

        val y1 = height / 2f
        canvas.drawLine(paddingStart, y1, width.toFloat() - paddingEnd, height / 2f, backgroundPaint)

        if (scrollable) {
            canvas.drawLine(thumbX - thumbWidth / 2f, height / 2f, thumbWidth / 2f + thumbX, height / 2f, foregroundPaint)
            if (offset == thumbX) {
                // Thumb is at rest: follow the externally reported scroll position
                scrollParams?.let {
                    val offsetProgress = it.fraction()
                    // With width 400, thumbWidth 53.3 and 50 px paddings, the usable span is
                    // 246.7, so fraction 0 gives a centre of 76.7 and fraction 1 gives 323.3.
                    var newThumbX = offsetProgress * (width - thumbWidth - paddingEnd - paddingStart) + thumbWidth / 2f + paddingStart
                    // These limits sit at the view edges, not the padded track ends, so only a
                    // fraction well outside 0..1 reaches them.
                    if (newThumbX > width - thumbWidth / 2f) {
                        newThumbX = width - thumbWidth / 2f - foregroundPaint.strokeWidth / 2
                    } else if (newThumbX < thumbWidth / 2) {
                        newThumbX = foregroundPaint.strokeWidth / 2 + (thumbWidth / 2)
                    }
                    thumbX = newThumbX
                    offset = thumbX
                }
            } else if (tickDelta < 200) {
                // Ease the thumb towards the touched position and scroll the target along
                thumbX =
                    thumbX + (offset - thumbX) * timeRatio / 10f
                // Each step only closes a share of the gap, so without this snap offset == thumbX
                // would never hold and the thumb would not return to rest.
                if (abs(offset - thumbX) < 1) thumbX = offset
                scrollParams?.let { params ->
                    thumbX.let {
                        // Inverse of the rest mapping: in the example above, centre 200 gives (200
                        // - 26.7 - 50) / 246.7 = 0.5. This local offset shadows the field.
                        val offset = (it - thumbWidth / 2 - paddingStart) / (width - thumbWidth - paddingEnd - paddingStart)
                        params.scrollToFraction(offset)
                    }
                }

            }
            if (offset != thumbX) invalidate()
        }

        if (invalidate) {
            if (patternActive) {

                // The value scales the padded track length, so 0.5 puts the dot mid-track.
                val patternTime = Audio.getIterationOffset(Audio.getSelectedPattern())
                canvas.drawCircle((width - paddingStart - paddingEnd) * patternTime + paddingStart + backgroundPaintWidth, height / 2.0f, backgroundPaintWidth, foregroundPaint)
            }
            // Asks for the next frame each time while the flag holds.
            invalidate()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        foregroundPaint.strokeWidth = height.toFloat()
        // Thumb thickness is a third of the height and the track a seventh; round caps extend each
        // line past its ends by half its stroke.
        foregroundPaint.strokeWidth = height / 3f
        foregroundPaint.strokeCap = Paint.Cap.ROUND
        backgroundPaint.strokeWidth = height / 7f
        backgroundPaint.strokeCap = Paint.Cap.ROUND
        thumbWidth = width / 7.5f
        // Puts the thumb at the track start in rest mode, so the next draw resyncs it to
        // scrollParams.
        thumbX = thumbWidth / 2f + paddingStart
        offset = thumbX
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP) {
            onTouchAction.invoke()
        }

        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            var offset = event.getX(0)

            when {
                // Only an x within thumbWidth/2 of a view edge is replaced by the padded end
                // position; an x inside the padding but farther in is kept.
                offset <= thumbWidth / 2f -> offset = thumbWidth / 2f + paddingStart
                offset >= width - thumbWidth / 2f -> offset = width - thumbWidth / 2f - paddingEnd
            }

            this.offset = offset
            invalidate()
        }


        // Consuming every event, the down included, keeps the following moves coming to this view.
        return true
    }

    override fun setBackgroundColor(backgroundColor: Int) {
        backgroundPaint.color = backgroundColor
    }

    fun setForegroundColor(foregroundColor: Int) {
        foregroundPaint.color = foregroundColor
        postInvalidate()
    }

    fun setOffset(offset: Float) {
        // The result becomes the target, so the thumb eases to it like after a touch.
        this.offset = PackLoader.scaleOffset(width.toFloat(), thumbWidth, offset, thumbWidth / 2f)
        invalidate()
    }

}
