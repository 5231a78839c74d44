/*
 * Rewrites the screen's progress text on every frame as the base string, a space, the current
 * integer and a percent sign.
 */
package tutorial

import android.animation.ValueAnimator

class ProgressTextListener(val c: TutorialScreen, val stringBase: String, val animator: ValueAnimator) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(updated: ValueAnimator) {
        c.progressText.text = StringBuilder()
            .append(stringBase)
            .append(' ')
            .append(animator.animatedValue as Int)
            .append('%')
    }
}
