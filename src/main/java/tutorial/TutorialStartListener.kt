/*
 * Handles clicks on the tutorial screen. Mode 0 advances the stored tutorial level and either
 * closes the screen or, from level 4 on, tries to show a closing ad. Any other mode marks the
 * screen as skipped and closes it. The ad path arms a timeout task and hands the result to
 * TutorialStepCallback mode 2.
 */
package tutorial

import android.view.View
import android.widget.Toast
import androidx.datastore.preferences.protobuf.w0_2
import app.ads2.AdType
import app.ads2.AdsRouter
import com.calnebex.ralnovik.R
import com.calnebex.core.CalnebexActivity
import net.Connectivity
import app.billing.AppPrefs

class TutorialStartListener(val c: TutorialScreen, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val tutorialLevel = AppPrefs.tutorialLevel
                val level = tutorialLevel.value
                val mode = c.mode
                val context = c.context
                // The level is raised at most once per step, because clicked stays true until the
                // next step's setup clears it. The check above still uses the value read before
                // this increment.
                if (mode > 1 && !c.clicked) {
                    tutorialLevel.value++

                }
                c.clicked = true

                // With a stored level of 3, a click raises the preference to 4 but still takes the
                // finish branch. Only a later step starts with level 4.
                if (level >= 4) {
                    AppPrefs.lastShowTime.value = 0L
                    if (Connectivity.isOnline(context)) {
                        c.hintText.visibility = View.GONE
                        c.loadingView.visibility = View.VISIBLE
                        // Any pending job, such as the delayed reveal of the skip text, is
                        // cancelled so it cannot change the view while loading shows.
                        c.pending?.cancel(null)

                        val activity = CalnebexActivity.activeInstance!!
                        // The returned handle is kept so the result branch of TutorialStepCallback
                        // can cancel it once the ad reports back.
                        c.timeoutJob = w0_2.d(activity, AdTimeoutTask(c, null), 15_000L)

                        if (w0_2.q()) {
                            c.onResult(true)

                            c.finish()
                        } else {
                            // The ad's Boolean outcome arrives in TutorialStepCallback mode 2,
                            // which records it and closes the screen.
                            AdsRouter.instance.show(AdType.TutorialEnd, CalnebexActivity.activeInstance!!, TutorialStepCallback(c, 2))
                        }
                    } else {
                        Toast.makeText(context, context.getText(R.string.error_no_internet_title), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    c.finish()
                }
            }

            else -> {
                // skipped tells TutorialStepCallback mode 1 to call onSkip instead of onNext.
                c.skipped = true
                c.finish()
            }
        }
    }
}
