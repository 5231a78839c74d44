/*
 * Base view for one launchpad pad. It reads its slot and colours from layout attributes, registers
 * itself through the native setPad call, and draws a label, an optional hint, a pulsing fill, a
 * ring flash and a touch ripple on top of a GlowRingDrawable background. A touch starts the
 * ripple. A release inside the pad goes through performClick, which toggles active and reports it
 * to Audio, and onPlayPad flashes the ring when the pad is played. All animation is advanced in
 * onDraw by a step scaled to the time since the last frame, and onDraw invalidates itself while
 * anything is still moving.
 */
package com.calnebex.ralnovik.components.launchpad

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

import androidx.datastore.preferences.protobuf.w0_2

import com.calnebex.ralnovik.R
import app.glow.GlowRingDrawable
import com.calnebex.ralnovik.data.Audio
import app.billing.AppPrefs

abstract class PadView : View {
    var globalIndex: Int
    var group: Int
    var index: Int

    var text: String = ""

    var padColor: Int = 0
    var strokeColor: Int = 0
    var active: Boolean = false

    /**
     * The background is cast on every access, so it must stay a GlowRingDrawable; with any other
     * drawable each use throws ClassCastException.
     */
    private val patternBackground: GlowRingDrawable
        get() = background as GlowRingDrawable

    /**
     * pulseUp is the direction of the fill fade; pulseCount is how many more times the fill may
     * reach zero before a pulse started by the tutorial or startPulse ends.
     */
    @JvmField
    var pulsing: Boolean = false
    @JvmField
    var pulseUp: Boolean = false
    @JvmField
    var pulseCount: Int = 0

    var _tutorialTap: Boolean = false
    var _tutorialTapCircle: Boolean = true

    /**
     * rippleRadius grows while the finger is down; rippleElapsed counts fade time once growth has
     * finished.
     */
    @JvmField
    var rippling: Boolean = false
    @JvmField
    var rippleRadius: Float = 0.0f
    @JvmField
    var rippleElapsed: Long = 0

    @JvmField
    var hasHint: Boolean = false
    @JvmField
    var hintText: String? = null
    var hintOffset: Float = 0.0f
    /**
     * Set inside onDraw when some animation still has frames to run; onDraw then invalidates and
     * clears it.
     */
    @JvmField
    var needsRedraw: Boolean = false
    var firstTouched: Boolean = false

    @JvmField
    val labelPaint: Paint
    @JvmField
    val hintPaint: Paint
    protected val ripplePaint: Paint = Paint()
    private val labelBounds = Rect()
    private val hintBounds = Rect()
    private val frameClock = ElapsedTimer()
    private val ripplePath = Path()
    /**
     * Milliseconds over which the ripple alpha falls from rippleAlpha to zero.
     */
    var rippleFadeDuration: Long = 500
    /**
     * Acts as the nominal frame time in milliseconds: a frame taking 11.1 ms gives step 1.
     */
    protected val pulseSpeed: Float = 11.1f
    protected val rippleAlpha: Int = 45


    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = w0_2.g(getContext().assets)
            textAlign = Paint.Align.CENTER
        }
        hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = w0_2.g(getContext().assets)
            textAlign = Paint.Align.CENTER
        }

        if (attrs != null) {
            val typedArray = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.PadView, 0, 0
            )
            // Four pads form a group, so slot 13 gives group 3 and index 1.
            globalIndex = typedArray.getInteger(0, 0)
            group = globalIndex / 4
            index = globalIndex % 4
            padColor = typedArray.getColor(
                1,
                Color.BLACK
            )
            strokeColor = typedArray.getColor(
                2,
                Color.BLACK
            )
            // A missing label attribute falls back to "Beat A".
            text = typedArray.getString(3)
                ?: "Beat A"
            hintPaint.color = padColor
            labelPaint.color = padColor
            ripplePaint.color = padColor
            typedArray.recycle()
        } else {
            globalIndex = 0
            group = 0
            index = 0
        }
        setBackground(
            GlowRingDrawable(getContext(), index)
        )
        // Registers the pad with native code under its global slot, after all fields and the
        // background are set.
        setPad(this, globalIndex)
    }

    /**
     * Resets radius, alpha and fade time for a fresh ripple; with false it also stops ripple
     * drawing.
     */
    private fun setRippleDrawing(drawing: Boolean) {
        rippleRadius = 0f
        ripplePaint.alpha = rippleAlpha
        rippleElapsed = 0
        rippling = drawing
    }

    /**
     * Hides fill and ring and restores their default colours, the look of an inactive pad.
     */
    open fun resetBackground() {
        patternBackground.apply {
            fillAlpha = 0f
            ringAlpha = 0f
            fillPaint.color = glowColor
            ringColor = defaultColor
        }
    }

    /**
     * circle takes priority: if it is true the hint and pulse are cleared and the pad is clickable
     * only when tap is false. tap alone shows "TAP!" and starts a pulse of 50 cycles. Both flags
     * are stored in every case.
     */
    fun setTutorialState(tap: Boolean, circle: Boolean) {
        if (circle) {
            setClickable(!tap)
            setHint(null)
            pulseUp = false
            pulsing = false
            pulseCount = 0
            patternBackground.fillAlpha = 0f
        } else if (tap) {
            setClickable(true)
            setHint("TAP!")
            pulseCount = 50
            pulseUp = true
            pulsing = true
            postInvalidate()
        }
        this._tutorialTap = tap
        this._tutorialTapCircle = circle
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Scale animation steps by the time since the last frame
        val t = frameClock.elapsedMillis().toFloat()
        var step = 1f

        // Values at 0 or below, or 300 ms and above, keep step at 1, so a long gap between frames
        // does not make animations jump.
        if (t > 0f && t < 300f)
            step = t / pulseSpeed

        // Either a timed pulse (tutorial or startPulse) or an endless gentle pulse for an active
        // pad that has not been played since it was turned on.
        val pulse = pulsing || (firstTouched && active)
        if (pulse) {
            // Timed pulses move 4.5 times faster and peak at 20 instead of 10; at step 2 the fill
            // changes by 9 / 4 = 2.25 per frame.
            val pulseStep = if (pulsing) 4.5f * step else step

            patternBackground.apply {
                if (pulseUp) {
                    fillAlpha = fillAlpha + pulseStep / 4
                    val maxAlpha = if (pulsing) 20f else 10f
                    if (fillAlpha > maxAlpha) {
                        pulseUp = false
                        fillAlpha = maxAlpha
                    }
                } else {
                    fillAlpha = fillAlpha - pulseStep / 4
                    if (fillAlpha <= 0f) {
                        pulseUp = true
                        fillAlpha = 0f
                        // A cycle is counted each time the fill bottoms out.
                        if (pulseCount > 0)
                            pulseCount--
                    }
                }
            }
            // A timed pulse ends only at the bottom of a cycle, so the fill never stops half lit.
            if (patternBackground.fillAlpha <= 0f && pulseCount <= 0)
                pulsing = false
            needsRedraw = true
        }

        if (rippling) {
            // Growth stops at height / 1.3, e.g. about 153.8 px on a 200 px pad; each frame adds
            // width * step / 20, so at step 1 the radius spans the full width in 20 frames.
            if (rippleRadius < height / 1.3f) {
                ripplePath.apply {
                    rewind()
                    rippleRadius += width * step / 20

                    addCircle(width / 2f, height / 2f, rippleRadius, Path.Direction.CW)
                    // Once the circle passes the inner edge of the ring it is clipped to the
                    // background's clipPath.
                    if (rippleRadius > width / 2f - patternBackground.ringPaint.strokeWidth)
                        op(patternBackground.clipPath, Path.Op.INTERSECT)
                }
            }
            // Fading starts only after the ripple has fully grown and the finger is up.
            if (rippleRadius >= height / 1.3f && !isPressed) {
                if (ripplePaint.alpha > 0) {
                    // pulseSpeed * step equals the frame time in milliseconds when step is time
                    // based, so rippleElapsed tracks real time; with a 500 ms fade, 250 ms in
                    // gives alpha 0.5 * 45 = 22.
                    rippleElapsed += (pulseSpeed * step).toLong()
                    var alphaF = 1f - rippleElapsed.toFloat() / rippleFadeDuration
                    alphaF *= rippleAlpha
                    ripplePaint.alpha = if (alphaF.toInt() < 0) 0 else alphaF.toInt()
                } else {
                    // The ripple is stopped only on the frame after alpha has reached 0.
                    setRippleDrawing(false)
                }
            }
            if (rippling) {
                canvas.drawPath(ripplePath, ripplePaint)
            }
            needsRedraw = true
        }

        // The label baseline sits at 3.5 label heights from the top.
        canvas.drawText(text, width / 2f, 3.5f * labelBounds.height(), labelPaint)
        if (hasHint) {
            // ascent + descent is negative, so the first term centres the text on height / 1.6 and
            // each unit of hintOffset moves the hint down by one text height.
            canvas.drawText(
                hintText.toString(), width / 2f,
                height / 1.6f - (hintPaint.ascent() + hintPaint.descent()) / 2.0f - hintOffset * (hintPaint.ascent() + hintPaint.descent()),
                hintPaint
            )
        }

        // The ring flash set by onPlayPad fades by step per frame, and only while the pad is
        // active.
        if (patternBackground.ringAlpha > step && active) {
            patternBackground.apply {
                ringAlpha -= step
            }
            needsRedraw = true
        }
        if (needsRedraw) {
            invalidate()
            needsRedraw = false
        } else
            frameClock.lastNanos = -1.0
    }

    /**
     * Sets ring alpha to 30 for onDraw to fade. On the first play after activation it clears
     * firstTouched, which ends the gentle active pulse in onDraw, switches the ring to strokeColor
     * and sets the fill alpha to -5.
     */
    open fun onPlayPad() {
        patternBackground.apply {
            ringAlpha = 30f
        }
        if (firstTouched) {
            firstTouched = false
            patternBackground.apply {
                ringColor = strokeColor
                fillAlpha = -5f
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        labelPaint.apply {
            // Text sizes follow the pad height: the label is height / 8.2 and the hint height /
            // 10.
            textSize = height / 8.2f
            getTextBounds(text, 0, text.length, labelBounds)
        }
        hintPaint.apply {
            textSize = height / 10.0f
            getTextBounds(text, 0, text.length, hintBounds)
        }
        background.setBounds(0, 0, width, height)
    }

    @SuppressLint("ClickableViewAccessibility", "GestureBackNavigation")
    final override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isClickable) {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                isPressed = true
                setRippleDrawing(true)
                postInvalidate()
            } else if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                isPressed = false
                if (event.actionMasked == MotionEvent.ACTION_UP && event.x > 0 && event.y > 0 && event.x < width && event.y < height)
                    performClick()
            }
        }
        return isClickable
    }

    @SuppressLint("GestureBackNavigation")
    override fun performClick(): Boolean {
        super.performClick()
        if (_tutorialTap)
            setTutorialState(false, true)
        Audio.apply {
            // An empty, inactive pad is not toggled; a tip is shown for it unless it belongs to
            // group 4.
            if (isPatternEmpty(globalIndex) && !active) {
                if (group != 4)
                    showPatternEmptyTip(globalIndex)
                return true
            }
            // firstTouched follows active, so a newly activated pad pulses gently until it is
            // first played.
            active = !active
            firstTouched = active
            if (active) {
                pulseUp = active
                patternBackground.fillAlpha = 0f
            } else
                resetBackground()
            setPatternTouchState(globalIndex, active)
        }
        // Haptic feedback is given only when the pad turns on, and only if vibration is enabled in
        // preferences.
        if (AppPrefs.vibrationEnabled.value && active)
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        this.postInvalidate()
        return true
    }

    /**
     * A null or empty hint only hides the hint; the previous hintText is kept.
     */
    fun setHint(hint: String?) {
        if (hint == null || hint.isEmpty()) {
            hasHint = false
        } else {
            hasHint = true
            hintText = hint
        }
        postInvalidate()
    }

    companion object {
        /**
         * Implemented in native code through JNI.
         */
        external fun setPad(pad: PadView, index: Int)

        @JvmStatic
        fun startPulse(view: PadView) {
            view.apply {
                pulsing = true
                pulseUp = true
                pulseCount = 1
                postInvalidate()
            }
        }
    }
}
