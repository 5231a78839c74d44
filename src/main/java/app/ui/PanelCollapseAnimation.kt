/*
 * Animation that returns the main root frame's layout weight to 10 as the effects panel closes,
 * starting from 10 − weightRange.
 */
package app.ui

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.launchpad.pattern.PatternView
import app.glow.GlowRingDrawable

class PanelCollapseAnimation(
    val activity: MainActivity,
    val weightRange: Float
) : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val params = activity.rootFrame.layoutParams as LinearLayout.LayoutParams
        // With weightRange 2.55 the weight is 7.45 at time 0, about 8.73 at 0.5 and 10 at 1; the
        // final frame turns glow animations and ring bitmaps back on.
        params.weight = weightRange * interpolatedTime + (10.0f - weightRange)
        activity.rootFrame.layoutParams = params
        if (interpolatedTime >= 1.0f) {
            GlowRingDrawable.animationsEnabled = true
            PatternView.useRingBitmap = true
        }
    }
}
