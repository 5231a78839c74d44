package app.ui

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.launchpad.PadView
import com.calnebex.ralnovik.data.Audio
import app.ralnovik.views.MainBinding

/**
 * The public constructors differ only in argument order. (activity, binding, button) sets state 0,
 * play; (binding, button, activity) sets state 1, stop.
 */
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
        val a = activity
        val b = binding
        val t = button
        val analytics = AnalyticsLogger

        when (state) {
            0 -> {
                // Click the first pad with a pattern in each group of four
                for (group in 0 until 4) {
                    for (layoutId in group * 4 until group * 4 + 4) {
                        val pad: PadView = a.getPad(layoutId)
                        if (!Audio.isPatternEmpty(pad.globalIndex)) {
                            pad.performClick()
                            break
                        }
                    }
                }

                // If the clicks left the active page empty, the button is unchecked and no start
                // event is logged.
                if (!Audio.isActivePageEmpty()) {
                    b.playLabel.setText(t.getResources().getString(R.string.tt_stop));
                    b.playLabel.isSelected = true
                    if (a.isTutorial) analytics.trackEvent(
                        context,
                        AnalyticsEvent.tutorial_play_button_start
                    )
                    else analytics.trackEvent(context, AnalyticsEvent.app_play_button_start)
                } else {
                    t.animateChecked(false);
                }
            }
            else -> {
                b.playLabel.setText(t.getResources().getString(R.string.tt_play));
                b.playLabel.isSelected = false
                // Stop scans 24 layout ids, more than the 16 scanned on play, and clicks only pads
                // that are active.
                for (layoutId in 0 until 24) {
                    val pad: PadView = a.getPad(layoutId)
                    if (pad.active) {
                        pad.performClick();
                    }
                }
                if (a.isTutorial) analytics.trackEvent(
                    context,
                    AnalyticsEvent.tutorial_play_button_stop
                )
                else analytics.trackEvent(context, AnalyticsEvent.app_play_button_stop)
            }
        }
    }
}
