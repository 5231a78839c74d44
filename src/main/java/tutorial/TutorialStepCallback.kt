/*
 * Drives the tutorial screen through three kinds of callback, chosen by mode. Mode 0 receives a
 * popup and lays out a step: it resets the click flags, picks texts from the screen mode and
 * stored level, and starts animations for the dot row, the progress counter and the buttons. Mode
 * 1 routes to onNext or onSkip, based on the flags TutorialStartListener set. Any other mode
 * receives the ad outcome from TutorialStartListener, records the show time on success, cancels
 * the timeout and finishes the screen. The shared state lives in fields of the TutorialScreen.
 */
package tutorial

import android.animation.ValueAnimator
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import app.core2.DelayedInterpolator
import com.calnebex.ralnovik.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.popup.AnchoredPopup
import app.billing.AppPrefs

class TutorialStepCallback(val c: TutorialScreen, val mode: Int) : Function1<Any?, Unit> {

    override fun invoke(arg: Any?) {
        when(mode) {
            0 -> {
                arg as AnchoredPopup

                // Resetting clicked and skipped here lets TutorialStartListener raise the level
                // again and lets mode 1 tell a fresh action from a stale one.
                c.clicked = false

                val title = c.titleText
                val context = c.context
                c.skipped = false
                // The button stays locked until PagerAnimatorListener mode 0 re-enables it when
                // the progress count ends.
                c.button.isClickable = false
                c.hintText.visibility = View.VISIBLE
                c.skipText.visibility = View.INVISIBLE
                c.loadingView.visibility = View.GONE

                when (c.mode) {
                    1 -> {
                        title.text = context.getString(R.string.tutorial_record_title)
                        c.hintText.text = context.getString(R.string.tutorial_record_subtitle)
                    }

                    2 -> {
                        title.text = context.getString(R.string.tutorial_1_title)
                        c.hintText.text = context.getString(R.string.tutorial_1_subtitle)
                    }

                    3 -> {
                        // The title shows the next level's number, so a stored level of 2 displays
                        // 3.
                        title.text = context.getString(R.string.tutorial_2_title, AppPrefs.tutorialLevel.value + 1)
                        c.hintText.text = context.getString(R.string.tutorial_1_subtitle)
                    }
                }

                if (AppPrefs.tutorialLevel.value < 4) {
                    // The job is stored in pending so TutorialStartListener can cancel it before
                    // showing the ad. The skip text then appears after 5 s.
                    c.pending = GlobalScope.launch(Dispatchers.Main) {
                        delay(5_000L)

                        c.skipText.visibility = View.VISIBLE
                    }
                } else {
                    // At level 4 or more, the ending texts replace the ones set above and the skip
                    // text shows at once.
                    title.text = context.getString(R.string.tutorial_ending_title)
                    c.hintText.text = context.getString(R.string.tutorial_ending_subtitle)
                    c.skipText.visibility = View.VISIBLE
                    c.skipText.text = context.getString(R.string.tutorial_ending_see_ads_button)
                }

                val dots = c.root().findViewById<LinearLayout>(R.id.tutorial_dots)
                for (i in 0 ..< dots.childCount) {
                    val level = AppPrefs.tutorialLevel.value
                    dots.getChildAt(i).isEnabled = false

                    // With level 2, dots 0 and 1 are enabled, dot 2 is enabled and pulses, and the
                    // rest stay disabled.
                    if (level > i) {
                        dots.getChildAt(i).isEnabled = true
                    } else if (level == i) {
                        dots.getChildAt(i).isEnabled = true
                        ValueAnimator.ofFloat(0f, 1f).apply {
                            duration = 300L
                            // Seven repeats in reverse mode give eight 300 ms passes, 2400 ms in
                            // all, ending back at 0f.
                            repeatCount = 7
                            repeatMode = ValueAnimator.REVERSE

                            addUpdateListener(DotTintListener(dots, i, c))

                            start()

                            // Only one pulsing dot animator is kept, and the previous one is
                            // cancelled when a step is laid out again.
                            c.dotAnimator?.cancel()
                            c.dotAnimator = this
                        }
                    }
                }

                val stringBase = context.resources.getString(R.string.progress_text)

                ValueAnimator.ofInt(0, c.total).apply {
                    // The count takes 20 ms per unit, so a total of 100 runs for 2000 ms.
                    duration = c.total * 20L
                    addUpdateListener(ProgressTextListener(c, stringBase, this))
                    addListener(PagerAnimatorListener(c, 0))
                    start()
                }

                val buttons = c.root().findViewById<LinearLayout>(R.id.tutorial_buttons)
                for (i in 0 ..< buttons.childCount) {
                    buttons.getChildAt(i).visibility = View.INVISIBLE

                    // Only the first mode buttons appear. For mode 2, buttons 0 and 1 grow in
                    // after 500 ms and 1000 ms.
                    if (i <= c.mode - 1) {
                        buttons.getChildAt(i).scaleX = 0.8f
                        buttons.getChildAt(i).scaleY = 0.8f

                        buttons.getChildAt(i).animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setStartDelay(500L * (i + 1))
                            .setDuration(500L)
                            .setInterpolator(DelayedInterpolator(1.0))
                            .withStartAction { buttons.getChildAt(i).visibility = View.VISIBLE }
                            .start()
                    }
                }
            }

            1 -> {
                arg as AnchoredPopup

                // clicked wins over skipped, so onSkip runs only when the step ended without a
                // main click.
                if (c.clicked) {
                    c.onNext()
                } else {
                    if (c.skipped) {
                        c.onSkip()
                    }
                }
            }

            else -> {
                arg as Boolean

                if (arg) {
                    // Only a shown ad updates lastShowTime. TutorialStartListener set it to 0
                    // before the attempt, so a failure leaves it at 0.
                    AppPrefs.lastShowTime.value = System.currentTimeMillis()
                }

                c.onResult(arg)

                // The timeout handle is cleared so a later cancel has nothing stale to act on.
                c.timeoutJob?.cancel(null)
                c.timeoutJob = null

                if (!arg) {
                    val context = c.context
                    Toast.makeText(context, context.getText(R.string.error_ad_not_shown), Toast.LENGTH_SHORT).show()
                }

                // The screen finishes whatever the outcome, after the failure toast when the ad
                // was not shown.
                c.finish()
            }
        }
    }
}
