/*
 * Base for one tutorial step: subclasses handle touches and drawing, while the base provides
 * shared text paints and a way to advance. Paint sizes come from the layout's width at
 * construction, so a step built before layout gets zero sizes. For example, a width of 1080 gives
 * text size ≈56.8 and stroke ≈28.4.
 */
package app.ralnovik.ui2

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent

import androidx.datastore.preferences.protobuf.w0_2

import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.TutorialFrameLayout

abstract class TutorialStep(val frameLayout: TutorialFrameLayout) {
    abstract fun onTouch(event: MotionEvent): Boolean
    abstract fun draw(canvas: Canvas?)

    @JvmField
    val textPaint: Paint

    @JvmField
    val strokePaint: Paint

    /**
     * Called by the stepper just before it leaves this step.
     */
    open fun onStepEnd() {}

    fun advance() {
        // Does nothing when the layout has no stepper attached.
        frameLayout.tutorialSteps?.let { it.goToStep(it.index + 1) }
    }

    fun hide() {
        // Only requests a redraw of the overlays; it does not change the step.
        frameLayout.invalidateOverlays()
    }

    init {
        textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = frameLayout.width / 19.0f
            typeface = w0_2.g(frameLayout.context.assets)
            strokeWidth = frameLayout.width / 20.0f
            textAlign = Paint.Align.CENTER
        }

        strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = frameLayout.context.getColor(R.color.tutorial_stroke)
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
            strokeWidth = frameLayout.width / 38.0f
            // The stroke is about half opaque (130 of 255), so it reads as a soft outline under
            // the white fill.
            alpha = 130
            textSize = frameLayout.width / 19.0f
            typeface = w0_2.g(frameLayout.context.assets)
            textAlign = Paint.Align.CENTER
        }

        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            setStyle(Paint.Style.STROKE)
            setColor(Color.WHITE)
            setStrokeWidth(5.0f)
        }
    }
}
