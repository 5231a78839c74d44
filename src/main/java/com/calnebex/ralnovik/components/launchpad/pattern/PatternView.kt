/*
 * Draws one circular launchpad pad with two modes, chosen again on every frame in onDraw. In
 * tutorial mode it shows a four-quarter progress ring from the audio iteration and makes the pad
 * clickable only in the last quarter. Otherwise it shows a dashed base circle with a fading glow
 * arc that steps around the ring with the audio offset. onSizeChanged must run before drawing,
 * because it sets the geometry and stroke widths and builds the glow bitmap that all instances
 * share. onPlayPad and flashPad brighten the glow and tint the circle, and onDraw then fades the
 * glow frame by frame.
 */
package com.calnebex.ralnovik.components.launchpad.pattern

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.GridLayout
import androidx.core.graphics.createBitmap
import androidx.core.graphics.withRotation
import com.calnebex.ralnovik.components.launchpad.ElapsedTimer
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.launchpad.PadView
import com.calnebex.ralnovik.data.Audio

@SuppressLint("ViewConstructor")
class PatternView(context: Context, attrs: AttributeSet?): PadView(context, attrs) {

    /**
     * Shared by every PatternView: the first view to be sized renders the blurred arc once, and
     * the other views reuse it at the same bounds.
     */
    companion object{
        var ringBitmap: Bitmap? = null
        val ringBounds = RectF()
        var useRingBitmap = true
    }

    /**
     * The BlurMaskFilter only stays set until the shared bitmap is drawn in onSizeChanged, so
     * later arcs drawn with this paint have no blur.
     */
    private val glowPaint = Paint().apply {
        color = Color.WHITE
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
        maskFilter = BlurMaskFilter(
            resources.getDimension(R.dimen.glow_width),
            BlurMaskFilter.Blur.SOLID
        )
    }

    private val baseColor = context.getColor(R.color.pad_base_color)
    private val tapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
    }

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = baseColor
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
    }

    private val readyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.pad_tap_ready_color)
        style = Paint.Style.STROKE
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.tap_progress_fill)
        style = Paint.Style.STROKE
    }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = baseColor
        style = Paint.Style.STROKE
    }

    private var circleRadius = 0f
    private var centerX = 0f
    private var centerY = 0f
    /**
     * The last offset quarter (offset / 4) the glow was drawn at; a change resets the glow to full
     * alpha.
     */
    private var lastOffset = 0

    private val clock = ElapsedTimer()
    /**
     * Starts at -1 so the first tutorial frame always applies the hint and clickability for its
     * state.
     */
    private var lastTapState = -1

    override fun resetBackground() {
        super.resetBackground()
        lastOffset = 0
        circlePaint.color = baseColor
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Scales the glow fade speed by the elapsed frame time
        val b = clock.elapsedMillis().toFloat()
        var skf = 1f
        if(b > 0 && b < 300) skf = b / 11.1f

        if (_tutorialTap && _tutorialTapCircle) {
            val audio = Audio.instance
            val audioIteration = audio.getIteration(globalIndex)

            // The ring is split into four quarters; the pad is tappable in the last one
            val tapState = audioIteration / 288
            val iterationFraction = audioIteration / 1152f

            val oval = RectF(
                centerX - circleRadius,
                centerY - circleRadius,
                centerX + circleRadius,
                centerY + circleRadius
            )

            // Grey track over the first three quarters, clockwise from 12 o'clock, plus the
            // ready-coloured last quarter from 9 o'clock.
            canvas.drawArc(oval, -90f, 270f, false, trackPaint)
            canvas.drawArc(oval, 180f, 90f, false, readyPaint)

            val paintToUse = if (tapState < 3) tapPaint else progressPaint

            if(tapState < 3){
                canvas.drawArc(oval, -90f, iterationFraction * 360f, false, paintToUse)
            } else {
                canvas.drawArc(oval, -90f, iterationFraction * 360f, false, paintToUse)
                // In the tap window the progress fill is overdrawn by a white first three
                // quarters, so only the last quarter shows the fill colour.
                canvas.drawArc(oval, -90f, 270f, false, tapPaint)
            }

            // State changes are handled only on transitions, so the pulse and hint are not
            // restarted on every frame.
            if (tapState != lastTapState) {
                if (tapState == 3) {
                    isClickable = true
                    pulsing = true
                    pulseUp = true
                    pulseCount = 3
                    postInvalidate()
                    setHint("TAP!")
                } else {
                    resetBackground()
                    setHint("WAIT")
                    isClickable = false
                }
                lastTapState = tapState
            }
        } else {
            canvas.drawCircle(centerX, centerY, circleRadius, circlePaint)

            if (active && !firstTouched) {
                val offset = Audio.instance.getOffset(globalIndex)
                // Offset 13 gives q 3, which rotates the 26° glow arc by 135°, so it moves in 45°
                // steps.
                val q = offset / 4
                val angle = q * 45f

                canvas.withRotation(angle, centerX, centerY) {

                    val bitmap = ringBitmap

                    if(bitmap == null || !useRingBitmap){
                        drawArc(
                            centerX - circleRadius,
                            centerY - circleRadius,
                            centerX + circleRadius,
                            centerY + circleRadius,
                            -90f, 26f, false, glowPaint
                        )
                    } else drawBitmap(bitmap, ringBounds.left, ringBounds.top, glowPaint)

                    // With skf 1.5, s is 12, so full alpha of 255 fades out in about 21 frames;
                    // the alpha never drops below zero because of the check.
                    val s = (8 * skf).toInt()
                    if (glowPaint.alpha >= s)
                        glowPaint.alpha -= s

                    // The reset comes after the draw, so the new position shows at full brightness
                    // from the next frame.
                    if (q != lastOffset) {
                        lastOffset = q
                        glowPaint.alpha = 255
                    }
                }
            }

        }

        // Calling invalidate again keeps a continuous redraw loop running while the pad is active
        // or in tutorial mode; otherwise drawing stops after this frame.
        if (!active && !_tutorialTap) return
        invalidate()
    }

    override fun onPlayPad() {
        // Posted so that the paint changes and invalidate run on the UI thread.
        post {
            flashPad()
        }
    }

    private fun flashPad(){
        val textCanvas = this

        val paintG = textCanvas.glowPaint
        val paintP = textCanvas.circlePaint

        paintG.alpha = 255

        // After the first touch, the dashed circle takes the pad's colour at low alpha instead of
        // the base colour; resetBackground restores it.
        if(firstTouched){
            paintP.color = textCanvas.padColor
            paintP.alpha = 70
        }

        super.onPlayPad()

        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A height of 650 gives radius 100, a circumference of about 628, dashes of about 43 and
        // gaps of about 35 (eight per ring).
        circleRadius = height / 6.5f
        centerX = width / 2f
        centerY = height / 1.6f

        val circum = (circleRadius * 2 * Math.PI).toFloat()
        val dashCount = 8
        val dashLength = circum / dashCount

        val strokeW = height / 28f

        circlePaint.apply {
            strokeWidth = strokeW
            pathEffect = DashPathEffect(floatArrayOf(dashLength * 0.55f, dashLength * 0.45f), 0f)
        }

        glowPaint.apply {
            strokeWidth = height / 28f
        }

        // The blurred glow arc is rendered once into a shared bitmap
        if(ringBitmap == null){
            // Pads the bitmap by 1.5 stroke widths so the blur is not clipped. With radius 100 and
            // stroke about 23.2, the bitmap is 269 px square.
            val offset = circlePaint.strokeWidth * 1.5f

            ringBounds.apply {
                left = centerX - circleRadius - offset
                top = centerY - circleRadius - offset
                right = centerX + circleRadius + offset
                bottom = centerY + circleRadius + offset
            }

            val w = (circleRadius * 2 + offset * 2).toInt()

            ringBitmap = createBitmap(w, w)
            val c = Canvas(ringBitmap!!)

            c.drawArc(
                w / 2f - circleRadius,
                w / 2f - circleRadius,
                w / 2f + circleRadius,
                w / 2f + circleRadius,
                -90f, 26f, false, glowPaint
            )
        }

        // Cleared only after the bitmap is drawn, so the blur is baked into the bitmap once and
        // not applied again on each frame.
        glowPaint.maskFilter = null

        readyPaint.strokeWidth = height / 28f
        progressPaint.strokeWidth = height / 28f
        trackPaint.strokeWidth = height / 28f
        tapPaint.strokeWidth = height / 28f
    }

    fun setFXMargin(plus: Boolean){
        val mLp = layoutParams as GridLayout.LayoutParams
        // Uses the current right margin for all four sides: 10 becomes 20 when plus is true and 5
        // when it is false, and repeated calls compound.
        val cc = 1 + (if(plus) 1f else -0.5f)
        val c = (mLp.rightMargin * cc).toInt()
        mLp.setMargins(c,c,c,c)
        layoutParams = mLp
    }

    /**
     * Tells the framework that view alpha can be applied directly, without an offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean = false

}
