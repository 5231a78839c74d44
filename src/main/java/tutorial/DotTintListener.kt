/*
 * Recolours one child of a dot row on each frame, mixing the screen's color with white according
 * to the animator's current float, so the dot pulses as the animator runs.
 */
package tutorial

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.LinearLayout
import colors.ColorBlend

class DotTintListener(val dots: LinearLayout, val i: Int, val c: TutorialScreen) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        dots.getChildAt(i).backgroundTintList = ColorStateList.valueOf(
            ColorBlend.blend(
                animator.animatedValue as Float,
                c.color,
                Color.WHITE
            )
        )
    }
}
