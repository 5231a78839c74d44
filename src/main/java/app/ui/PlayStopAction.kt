/*
 * Starts or stops pad playback when invoked; the (activity, binding, button) constructor gives
 * state 0, start, and (binding, button, activity) gives state 1, stop. Both paths call
 * performClick on PadView instances from activity.getPad, update playLabel's text and selection,
 * and log separate tutorial and app events.
 */
package app.ui

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.launchpad.PadView
import com.calnebex.ralnovik.data.Audio
import app.ralnovik.views.MainBinding

class PlayStopAction private constructor(
    val activity: MainActivity,
    val binding: MainBinding,
    val button: PlayableButton,
    val state: Int
) : () -> Unit {
    constructor(activity: MainActivity, binding: MainBinding, button: PlayableButton) :
        this(activity, binding, button, 0)

    constructor(binding: MainBinding, button: PlayableButton, activity: MainActivity) :
        this(activity, binding, button, 1)

    override fun invoke() {
        val context = activity.applicationContext
        val analytics = AnalyticsLogger

        when (state) {
            0 -> {
                // Click the first pad with a pattern in each group of four
                for (group in 0 until 4) {
                    // Layout ids are scanned in four groups of four: 0–3, 4–7, 8–11 and 12–15. In
                    // each group only the first pad whose pattern at its globalIndex is not empty
                    // is clicked, so at most four pads are clicked. Example: if pads 4 and 6 have
                    // patterns, only pad 4 is clicked for that group.
                    for (layoutId in group * 4 until group * 4 + 4) {
                        val pad: PadView = activity.getPad(layoutId)
                        if (!Audio.isPatternEmpty(pad.globalIndex)) {
                            pad.performClick()
                            break
                        }
                    }
                }

                if (!Audio.isActivePageEmpty()) {
                    binding.playLabel.setText(button.getResources().getString(R.string.tt_stop));
                    binding.playLabel.isSelected = true
                    if (activity.isTutorial) analytics.trackEvent(
                        context,
                        AnalyticsEvent.tutorial_play_button_start
                    )
                    else analytics.trackEvent(context, AnalyticsEvent.app_play_button_start)
                } else {
                    // If the active page is still empty after the clicks, the button is unchecked
                    // and no start event is logged.
                    button.animateChecked(false);
                }
            }
            else -> {
                binding.playLabel.setText(button.getResources().getString(R.string.tt_play));
                binding.playLabel.isSelected = false
                // Stop clicks every pad with active set among layout ids 0–23, a wider range than
                // the 16 ids that start scans.
                for (layoutId in 0 until 24) {
                    val pad: PadView = activity.getPad(layoutId)
                    if (pad.active) {
                        pad.performClick();
                    }
                }
                if (activity.isTutorial) analytics.trackEvent(
                    context,
                    AnalyticsEvent.tutorial_play_button_stop
                )
                else analytics.trackEvent(context, AnalyticsEvent.app_play_button_stop)
            }
        }
    }
}
