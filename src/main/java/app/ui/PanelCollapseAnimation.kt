package app.ui

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.launchpad.pattern.PatternView
import app.glow.GlowRingDrawable

/**
 * Returns the root frame weight from 10 − weightRange to 10, so with 2.1 it runs from 7.9 to 10.
 * Glow effects come back only when interpolatedTime reaches 1.
 */
class PanelCollapseAnimation(
    val activity: MainActivity,
    val weightRange: Float
) : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val a = activity
        val delta = interpolatedTime
        val params = a.rootFrame.layoutParams as LinearLayout.LayoutParams
        params.weight = weightRange * delta + (10.0f - weightRange)
        a.rootFrame.layoutParams = params
        if (delta >= 1.0f) {
            GlowRingDrawable.animationsEnabled = true
            PatternView.useRingBitmap = true
        }
    }
}
