/*
 * Hosts a tutorial over ordinary content by stacking four full-size layers in a fixed order: a
 * background overlay, a highlight overlay, a plain content FrameLayout and a top overlay that
 * holds speech bubbles. Once the constructor sets the redirect flag, every addView, setPadding and
 * padding getter goes to the background overlay, so children inflated from XML and the frame's
 * padding land there. A TutorialStepper drives the sequence, and assigning a new one resets the
 * previous one and redraws the two lower overlays. Bubbles are TutorialArrowViews that scale and
 * fade in, and each registers a dispose action that removes it from the top layer.
 */
package com.calnebex.ralnovik.components

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import androidx.core.view.children
import com.calnebex.ralnovik.R
import com.calnebex.core.CalnebexActivity
import helpers.CoroutineHelper
import app.ralnovik.ui2.DelayedInvokeContinuation
import app.ralnovik.ui2.Side
import app.ralnovik.ui2.TutorialArrowView
import app.ralnovik.ui2.TutorialOverlayView
import app.ralnovik.ui2.TutorialStep
import app.ralnovik.ui2.TutorialStepper

class TutorialFrameLayout : FrameLayout {
    /**
     * The integer argument differs for each overlay (0, 1, 2). The field is passed to the view
     * that draws behind everything else.
     */
    private val backgroundLayer = TutorialOverlayView(this, context, 0)
    val highlightLayer = TutorialOverlayView(this, context, 1)
    val contentLayer = FrameLayout(context)
    /**
     * Added last in the constructor, so bubbles are drawn above the content and both overlays.
     */
    private val bubbleContainer = TutorialOverlayView(this, context, 2)
    var tutorialSteps: TutorialStepper? = null
        set(value) {
            // Resets the outgoing stepper before it is dropped. Assigning null therefore resets
            // the stepper and clears it.
            field?.reset()
            field = value
            invalidateOverlays()
        }
    // Once set, added children and padding go to the first overlay layer.
    private val delegateToOverlay: Boolean
    /**
     * Records whether the safe insets are currently added to the padding. setSafePadding compares
     * against it, so the insets are added or removed only once.
     */
    private var safePadding = false

    /**
     * While the FrameLayout constructor runs, delegateToOverlay still holds the JVM default of
     * false and the layer fields are not yet assigned. Any overridden padding getter called at
     * that point falls through to FrameLayout.
     */
    constructor(context: Context, attr: AttributeSet?): super(context, attr) {
        // The four layers are added with super.addView so that they become direct children. The
        // order here sets their drawing order from bottom to top.
        super.addView(backgroundLayer, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
        super.addView(highlightLayer, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
        super.addView(contentLayer, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
        super.addView(bubbleContainer, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
        // The flag is set only after the layers exist. From here on, the overridden addView and
        // padding methods forward to the background layer.
        delegateToOverlay = true
        // Move the padding read from the attributes onto the overlay layer.
        setPadding(super.getPaddingLeft(), super.getPaddingTop(), super.getPaddingRight(), super.getPaddingBottom())
        super.setPadding(0, 0, 0, 0)
        attr?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.TutorialFrameLayout, 0, 0)
            // Reads the first attribute of the styleable, which defaults to true. When no
            // AttributeSet is given, the safe insets are never added.
            setSafePadding(typedArray.getBoolean(0, true))
            typedArray.recycle()
        }
    }

    /**
     * Null when no stepper is set.
     */
    val currentStep get() = tutorialSteps?.currentStep

    /**
     * Adds or removes the activity's safe insets on top of the current padding. The flag check
     * keeps repeated calls from stacking them: top 8 with inset 24 becomes 32 and goes back to 8.
     * Requires CalnebexActivity.instance to be non-null.
     */
    private fun setSafePadding(value: Boolean) {
        if (safePadding != value) {
            if (value) {
                // paddingLeft and the other getters read the background layer's padding here. The
                // insets are therefore stacked on the padding that was moved there in the
                // constructor.
                setPadding(
                    paddingLeft + CalnebexActivity.activeInstance!!.safeInsets().left,
                    paddingTop + CalnebexActivity.activeInstance!!.safeInsets().top,
                    paddingRight + CalnebexActivity.activeInstance!!.safeInsets().right,
                    paddingBottom + CalnebexActivity.activeInstance!!.safeInsets().bottom)
            } else {
                setPadding(
                    paddingLeft - CalnebexActivity.activeInstance!!.safeInsets().left,
                    paddingTop - CalnebexActivity.activeInstance!!.safeInsets().top,
                    paddingRight - CalnebexActivity.activeInstance!!.safeInsets().right,
                    paddingBottom - CalnebexActivity.activeInstance!!.safeInsets().bottom)
            }
            safePadding = value
        }
    }

    override fun addView(child: View?) {
        // Children are redirected only after construction. The four layers added earlier remain
        // the frame's only direct children.
        if (delegateToOverlay) backgroundLayer.addView(child)
        else super.addView(child)
    }
    override fun addView(child: View?, index: Int) {
        if (delegateToOverlay) backgroundLayer.addView(child, index)
        else super.addView(child, index)
    }
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        if (delegateToOverlay) backgroundLayer.addView(child, index, params)
        else super.addView(child, index, params)
    }
    override fun addView(child: View?, params: ViewGroup.LayoutParams?) {
        if (delegateToOverlay) backgroundLayer.addView(child, params)
        else super.addView(child, params)
    }
    override fun addView(child: View?, width: Int, height: Int) {
        if (delegateToOverlay) backgroundLayer.addView(child, width, height)
        else super.addView(child, width, height)
    }


    fun createBubble(
        string: String?,
        position: Point?,
        pivot: Side,
        delay: Long
    ) = TutorialArrowView(context).also {
        it.pivot = pivot
        if (position != null) it.position = position
        // 0x14 is 20 pixels of padding on every side of the bubble.
        it.setPadding(0x14, 0x14, 0x14, 0x14)
        it.setText(string)
        showBubble(it, delay)
    }

    fun showBubble(
        bubble: TutorialArrowView,
        delay: Long
    ) {
        // The bubble starts at its own scaleFactor with alpha 0. It then animates to full size
        // over 600 ms, and the overshoot makes it briefly grow past scale 1 before settling.
        val initScale = bubble.scaleFactor
        bubble.scaleX = initScale
        bubble.scaleY = initScale
        bubble.alpha = 0f
        bubble.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(0x258L)
            .setInterpolator(OvershootInterpolator())
            .start()
        // Disposing the bubble detaches it from the top layer.
        bubble.onDisposeAction.add { bubbleContainer.removeView(bubble) }
        bubbleContainer.addView(bubble, MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // A zero or negative delay schedules nothing. Otherwise a DelayedInvokeContinuation for
        // the bubble is launched after delay milliseconds.
        if (delay > 0) CoroutineHelper.launchDelayed(
            this,
            DelayedInvokeContinuation(bubble, null),
            delay
        )
    }

    fun dismissBubbles(
        disposeNotReady: Boolean
    ) {
        // The children are copied first because removeView during iteration would shift the live
        // child list. Views that are not bubbles are removed outright. A bubble that is not
        // disposable is kept unless disposeNotReady is true.
        for (child in bubbleContainer.children.toList()) {
            if (child is TutorialArrowView) {
                if (child.disposable || disposeNotReady)
                    child.dispose()
            } else bubbleContainer.removeView(child)
        }
    }

    /**
     * Only the two lower overlays are redrawn. The content and bubble layers are left alone.
     */
    fun invalidateOverlays() {
        backgroundLayer.invalidate()
        highlightLayer.invalidate()
    }

    /**
     * The padding getters report the background layer's padding, so callers see the padding that
     * setPadding actually stored.
     */
    override fun getPaddingBottom(): Int =
        if (delegateToOverlay) backgroundLayer.paddingBottom
        else super.getPaddingBottom()

    override fun getPaddingEnd(): Int =
        if (delegateToOverlay) backgroundLayer.paddingEnd
        else super.getPaddingEnd()

    override fun getPaddingLeft(): Int =
        if (delegateToOverlay) backgroundLayer.paddingLeft
        else super.getPaddingLeft()

    override fun getPaddingRight(): Int =
        if (delegateToOverlay) backgroundLayer.paddingRight
        else super.getPaddingRight()

    override fun getPaddingStart(): Int =
        if (delegateToOverlay) backgroundLayer.paddingStart
        else super.getPaddingStart()

    override fun getPaddingTop(): Int =
        if (delegateToOverlay) backgroundLayer.paddingTop
        else super.getPaddingTop()

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        if (delegateToOverlay) backgroundLayer.setPadding(left, top, right, bottom)
        else super.setPadding(left, top, right, bottom)
    }

    fun setStep(step: TutorialStep) {
        // Wraps the single step in a one-item list. Like setSteps, it goes through the
        // tutorialSteps setter, which resets the previous stepper.
        tutorialSteps = TutorialStepper(this, listOf(step))
    }

    fun setSteps(steps: List<TutorialStep>) {
        tutorialSteps = TutorialStepper(this, steps)
    }

    companion object {
        const val DEFAULT_VALUE = 0

        /** [createBubbleWithText] called with the frame as its first argument (TutorialPointFunction). */
        @JvmStatic
        @JvmName("createBubbleWithTextIn")
        fun createBubbleWithText(layout: TutorialFrameLayout, string: Int, position: Point?, pivot: Side) =
            layout.createBubbleWithText(string, position, pivot)

        /** A passing hint: a bubble at [position] that goes after a few seconds (clicklisteners.ClickHandler 2). */
        @JvmStatic
        fun showHint(layout: TutorialFrameLayout, text: String?, position: Point?, pivot: Side) =
            layout.createBubble(text, position, pivot, 4000L)

        /**
         * Same as createBubble, except that the text is passed to setText as an Int and the delay
         * is 0, so nothing is scheduled.
         */
        fun TutorialFrameLayout.createBubbleWithText(
            string: Int,
            position: Point?,
            pivot: Side
        ) = TutorialArrowView(context).also {
            it.pivot = pivot
            if (position != null) it.position = position
            it.setPadding(0x14, 0x14, 0x14, 0x14)
            it.setText(string)
            showBubble(it, 0)
        }

        /**
         * Passes a view to the bubble instead of a Point. The delay is 0, so no continuation is
         * scheduled.
         */
        fun TutorialFrameLayout.createBubbleForView(
            string: String?,
            view: View?,
            pivot: Side
        ) = TutorialArrowView(context).also {
            it.pivot = pivot
            it.view = view
            it.setPadding(0x14, 0x14, 0x14, 0x14)
            it.setText(string)
            showBubble(it, 0)
        }
    }
}
