/*
 * One FrameLayout class serves as the tutorial's foreground, background or content layer, chosen
 * by mode. In foreground mode it offers touches to the current step before its children and draws
 * the step over them. In content mode any DOWN or UP first dismisses bubbles, and the event is
 * then dispatched normally.
 */
package app.ralnovik.ui2

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.widget.FrameLayout

import com.calnebex.ralnovik.components.TutorialFrameLayout

class TutorialOverlayView(
    private val frameLayout: TutorialFrameLayout,
    context: Context?,
    private val mode: Int
) : FrameLayout(context!!) {

    init {
        // Every mode except content clears the ViewGroup's default will-not-draw flag, so the
        // drawing passes run.
        when (mode) {
            MODE_BACKGROUND -> setWillNotDraw(false)
            MODE_CONTENT -> {}
            else -> setWillNotDraw(false)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (mode) {
            MODE_FOREGROUND -> {
                // A step that returns true, as HighlightTutorialStep always does, keeps the event
                // from this layer's children.
                return if (frameLayout.currentStep == null) {
                    super.dispatchTouchEvent(event)
                } else frameLayout.currentStep!!.onTouch(event) || super.dispatchTouchEvent(event)
            }
            MODE_CONTENT -> {
                // The dismissal happens on DOWN and UP only, and the event still reaches the
                // children below.
                if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP) {
                    frameLayout.dismissBubbles(false)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        when (mode) {
            MODE_FOREGROUND -> super.onDraw(canvas)
            else -> super.onDraw(canvas)
        }
    }

    override fun onDrawForeground(canvas: Canvas) {
        when (mode) {
            MODE_FOREGROUND -> {
                super.onDrawForeground(canvas)
                // The step paints after the children, so its dimming covers them.
                frameLayout.currentStep?.draw(canvas)
            }
            MODE_BACKGROUND -> {
                super.onDrawForeground(canvas)
                frameLayout.currentStep
            }
            else -> super.onDrawForeground(canvas)
        }
    }

    companion object {
        /**
         * Values passed as mode; any other value behaves like background except for touch
         * handling.
         */
        const val MODE_FOREGROUND = 0

        const val MODE_BACKGROUND = 1

        const val MODE_CONTENT = 2
    }
}
