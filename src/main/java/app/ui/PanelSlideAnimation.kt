package app.ui

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.calnebex.ralnovik.activities.MainActivity

/**
 * Animates the main root frame's height weight from 10 down by weightRange
 * as the layout slides open, keeping the layout just below the root frame.
 *
 * Constructor parameters:
 *   activity — the owning [MainActivity]
 *   weightRange — the amount subtracted from a weight of 10
 *                 (driven by whether the banner is visible)
 *   layout — the [RelativeLayout] panel being revealed
 */
class PanelSlideAnimation(
    val activity: MainActivity,
    val weightRange: Float,
    val layout: RelativeLayout
) : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val params = activity.rootFrame.layoutParams as LinearLayout.LayoutParams
        // Weight goes from 10 at the start to 10 − weightRange at the end; with 2.1 it ends at
        // 7.9.
        params.weight = 10.0f - weightRange * interpolatedTime
        activity.rootFrame.layoutParams = params
        // Places the panel 1% of the frame height below the frame's bottom, offset by the bottom
        // bar's top. Example: bottom 1200, height 1000 and bar top 0 give 1210.
        layout.setY(
            activity.rootFrame.bottom +
                    activity.rootFrame.height * 0.01f +
                    activity.bottomBar().top.toFloat()
        )
    }
}
