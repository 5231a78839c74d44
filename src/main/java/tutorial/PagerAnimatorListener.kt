/*
 * Listens to animator lifecycle events and does something only when an animation starts or ends,
 * with the meaning of target set by mode. In mode 0, target is the TutorialScreen, and its button
 * becomes clickable again once the animation ends. In any other mode, target is a ViewPager2, and
 * a fake drag is held open for the length of the animation. Cancel and repeat events do nothing.
 */
package tutorial

import android.animation.Animator
import androidx.viewpager2.widget.ViewPager2

class PagerAnimatorListener(val target: Any, val mode: Int) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        when(mode) {
            0 -> {

            }

            else -> {
                (target as ViewPager2).beginFakeDrag()
            }
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        when(mode) {
            0 -> {
                // The cast holds only if the mode 0 caller passed the screen. TutorialStepCallback
                // does this after its progress count, which keeps the button locked until the
                // count finishes.
                val t = target as TutorialScreen
                t.button.isClickable = true
            }

            else -> {
                (target as ViewPager2).endFakeDrag()
            }
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        when(mode) {
            0 -> {

            }

            else -> {

            }
        }
    }

    override fun onAnimationRepeat(animation: Animator) {
        when(mode) {
            0 -> {

            }

            else -> {

            }
        }
    }
}
