/*
 * Pauses or resumes a running recording when invoked, and the constructor used picks the action:
 * (activity, binding) gives state 0, pause, and (binding, activity) gives state 1, resume. Pausing
 * marks the pause button, pauses Audio saving and stops the record timer with false. It also
 * stores the job from w0_2.w, which receives a PauseButtonFadeCoroutine, the main dispatcher and
 * two 5000 ms arguments. Resuming reverses these steps and clears the stored job through
 * setJob(null).
 */
package app.ui

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import androidx.datastore.preferences.protobuf.w0_2
import app.ralnovik.views.MainBinding
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.data.Audio
import kotlinx.coroutines.Dispatchers

class PauseResumeAction private constructor(
    val binding: MainBinding,
    val activity: MainActivity,
    val state: Int
) : () -> Unit {
    /**
     * Argument order alone selects the state, so swapping the two arguments switches between pause
     * and resume.
     */
    constructor(activity: MainActivity, binding: MainBinding) : this(binding, activity, 0)

    constructor(binding: MainBinding, activity: MainActivity) : this(binding, activity, 1)

    override fun invoke() {
        when (state) {
            0 -> {
                val analytics = AnalyticsLogger

                val context = activity.applicationContext
                if (activity.isTutorial) analytics.trackEvent(
                    context,
                    AnalyticsEvent.tutorial_pause_button_click
                )
                else analytics.trackEvent(context, AnalyticsEvent.app_pause_button_click)

                binding.pauseButton.isPaused = true
                Audio.pauseSaving()
                binding.recordTimer.stopTimer(false)
                activity.setJob(
                    w0_2.w(
                        activity,
                        { PauseButtonFadeCoroutine(activity) },
                        Dispatchers.Main,
                        5000L,
                        5000L
                    )
                )
            }
            else -> {
                binding.pauseButton.isPaused = false

                Audio.resumeSaving()
                binding.recordTimer.startTimer()
                activity.setJob(null)
            }
        }
    }
}
