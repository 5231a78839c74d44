package app.ui

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import android.view.Gravity
import app.billing.AppPrefs
import app.ralnovik.ui2.HighlightTutorialStep
import app.ralnovik.ui2.Side
import app.ralnovik.ui2.TutorialStepFrame
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.TutorialFrameLayout.Companion.createBubbleForView
import com.calnebex.ralnovik.components.launchpad.PadView
import tutorial.TutorialScreen

/**
 * The tutorial's step script on MainActivity (set when the screen opens with isTutorial): a bubble over
 * pad 4 (TutorialStartAction 1), the pad highlighted until the user taps it, the same for pad 8
 * (TutorialStartAction 5), then the level ends with the between-level popup (TutorialScreen). Each step
 * logs its tutorial_step event, the end its tutorial_level event.
 */
object MainTutorial {
    /** The between-level popup last shown. */
    var popup: TutorialScreen? = null

    @JvmStatic
    fun start(activity: MainActivity) {
        val frame = activity.binding.tutorialFrame
        frame.setSteps(listOf(
            TutorialStepFrame(frame) { showPadBubble(activity, 4) },
            HighlightTutorialStep(frame, activity.getPad(4)),
            TutorialStepFrame(frame) { padTapped(activity); showPadBubble(activity, 8) },
            HighlightTutorialStep(frame, activity.getPad(8)),
            TutorialStepFrame(frame) { padTapped(activity); endLevel(activity) },
        ))
    }

    /** The pad pulses under a bubble that stays until the pad is tapped. */
    private fun showPadBubble(activity: MainActivity, index: Int) {
        val pad = activity.getPad(index)
        PadView.startPulse(pad)
        activity.binding.tutorialFrame.createBubbleForView(
            activity.getString(R.string.tutorial_step_4), pad, Side.BOTTOM
        ).disposable = false
        logStep(activity, 10)
    }

    /** After the tap (TutorialStepAction 3): the bubble goes. */
    private fun padTapped(activity: MainActivity) {
        logStep(activity, 9)
        activity.binding.tutorialFrame.dismissBubbles(true)
    }

    private fun logStep(activity: MainActivity, step: Int) {
        AnalyticsLogger.logEvent(activity.applicationContext,
            String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), step.toString()))
    }

    /**
     * The level's popup: the main button goes on to the next level (below level 5, TutorialStepAction 26)
     * or ends the tutorial; skip ends it (TutorialStepAction 27).
     */
    private fun endLevel(activity: MainActivity) {
        val level = AppPrefs.tutorialLevel.value
        AnalyticsLogger.logTutorialLevel(level, activity.applicationContext)
        val popup = TutorialScreen(
            activity,
            if (level == 0) 2 else 3,
            minOf(100, (level + 1) * 20),
            { if (AppPrefs.tutorialLevel.value < 5) start(activity) else activity.skipTutorial() },
            { activity.skipTutorial() },
        )
        this.popup = popup
        popup.showAt(Gravity.CENTER, activity.binding.tutorialFrame)
    }
}
