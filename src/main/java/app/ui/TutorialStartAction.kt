/*
 * Turns an integer step into one on-screen tutorial hint in MainActivity. Invoking the action runs
 * the branch for that step. Each branch highlights a pad or locates a control, builds a speech
 * bubble through TutorialFrameLayout, stores it in activity.sessionTracker with isDisposable set
 * to false, and logs a tutorial_step event. The class is a plain () -> Unit, so it can be passed
 * as a callback and run later. View positions are read only at invoke time, so the views must be
 * measured and attached by then. Steps 0 to 6 have their own branches; every other value, negative
 * ones included, falls to else.
 */
package app.ui

import android.graphics.Point
import android.util.Log
import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import app.ralnovik.ui2.Side
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.TutorialFrameLayout
import com.calnebex.ralnovik.components.launchpad.PadView
import com.calnebex.ralnovik.components.launchpad.pattern.PatternView
import text.StringUtils
import com.calnebex.ralnovik.components.TutorialFrameLayout.Companion.createBubbleForView

/**
 * Holds the activity, the overlay that draws bubbles and the step index; nothing is computed until
 * invoke, so an instance can be created before layout finishes.
 */
class TutorialStartAction(
    val activity: MainActivity,
    val layout: TutorialFrameLayout,
    val step: Int
) : () -> Unit {

    override fun invoke() {
        when (step) {
            0 -> {
                // getLocationInWindow fills this two-element array with the view's x and y in
                // window coordinates, and the bubble anchor is built from those.
                val imagePos = IntArray(2)
                activity.getButtonImage(0).getLocationInWindow(imagePos)

                // The anchor is the horizontal centre and bottom edge of button image 0; for
                // example, an image at (40, 300) measuring 120x80 gives (100, 380), which is
                // passed with Side.TOP.
                val location = Point(
                    imagePos[0] + activity.getButtonImage(0).measuredWidth / 2,
                    imagePos[1] + activity.getButtonImage(0).measuredHeight
                )

                // Replaces the bubble reference held in sessionTracker; TutorialStepAction2
                // disposes the reference stored there when it advances the tutorial.
                activity.sessionTracker =
                        layout.createBubble(
                            layout.resources.getString(R.string.tutorial_step_38),
                            location,
                            Side.TOP,
                            0L
                        ).apply { isDisposable = false }

                // Report the reached tutorial step to every analytics tracker
                val applicationContext = activity.applicationContext
                // The name joins the event's string form and a number with an underscore, e.g.
                // "tutorial_step_2" when toString returns the constant's name; the number is fixed
                // per branch and is not the step value.
                val name = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 2.toString())
                // The normalized form only goes to logcat; the tracker receives the name
                // unchanged.
                Log.i("Analytics_Events", StringUtils.normalize(name))
                // Indexing trackers[0] throws if the tracker collection is empty.
                AnalyticsLogger.trackers[0].logEvent(applicationContext, name)
            }
            1 -> {
                // The cast throws ClassCastException unless pad 4 is a PatternView, so the pad
                // grid must hold a pattern pad at that index.
                val pad = activity.getPad(4) as PatternView
                // The pulse and the tutorial state are set before the pad is measured; steps 1 and
                // 5 both pass true for both setTutorialState flags.
                PadView.startPulse(pad)
                pad.setTutorialState(true, true)

                val imagePos = IntArray(2)
                pad.getLocationInWindow(imagePos)
                // The anchor is the pad's horizontal centre, one tenth of its height below its
                // top; a pad at (200, 600) sized 160x160 gives (280, 616), which is paired with
                // Side.BOTTOM.
                val location = Point(
                    imagePos[0] + pad.measuredWidth / 2,
                    imagePos[1] + pad.measuredHeight / 10
                )
                activity.sessionTracker = layout.createBubble(
                    layout.resources.getString(R.string.tutorial_step_4),
                    location,
                    Side.BOTTOM,
                    0L
                ).apply { isDisposable = false }

                val applicationContext = activity.applicationContext
                // Steps 1 and 5 both report number 10, so this event alone does not tell them
                // apart.
                val name = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 10.toString())
                Log.i("Analytics_Events", StringUtils.normalize(name))
                AnalyticsLogger.trackers[0].logEvent(applicationContext, name)
            }
            2 -> {
                // createBubbleForView takes the target view itself instead of a computed point, so
                // this step needs no location math; the text is looked up by a raw resource id.
                activity.sessionTracker = layout.createBubbleForView(
                    layout.resources.getString(2131952034),
                    activity.binding.optionsButton,
                    Side.TOP
                ).apply { isDisposable = false }

                val applicationContext = activity.applicationContext
                // Steps 2, 3 and 4 all report number 7.
                val name = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 7.toString())
                Log.i("Analytics_Events", StringUtils.normalize(name))
                AnalyticsLogger.trackers[0].logEvent(applicationContext, name)
            }
            3 -> {
                activity.sessionTracker = layout.createBubbleForView(
                    layout.resources.getString(2131952011),
                    activity.binding.toolButton,
                    Side.TOP
                ).apply { isDisposable = false }

                val applicationContext = activity.applicationContext
                val name = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 7.toString())
                Log.i("Analytics_Events", StringUtils.normalize(name))
                AnalyticsLogger.trackers[0].logEvent(applicationContext, name)
            }
            4 -> {
                // Sets both action buttons clickable; no other branch in this class changes
                // clickability.
                activity.binding.actionButton.isClickable = true
                activity.binding.secondaryActionButton.isClickable = true
                activity.sessionTracker = layout.createBubbleForView(
                    layout.resources.getString(2131952090),
                    activity.binding.actionButton,
                    Side.TOP
                ).apply { isDisposable = false }

                val applicationContext = activity.applicationContext
                val name = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 7.toString())
                Log.i("Analytics_Events", StringUtils.normalize(name))
                AnalyticsLogger.trackers[0].logEvent(applicationContext, name)
            }
            5 -> {
                // Same flow as step 1, but for pad 8, with the same hint text and the same event
                // number.
                val pad = activity.getPad(8) as PatternView
                PadView.startPulse(pad)
                pad.setTutorialState(true, true)

                val imagePos = IntArray(2)
                pad.getLocationInWindow(imagePos)
                val location = Point(
                    imagePos[0] + pad.measuredWidth / 2,
                    imagePos[1] + pad.measuredHeight / 10
                )

                activity.sessionTracker = layout.createBubble(
                    layout.resources.getString(R.string.tutorial_step_4),
                    location,
                    Side.BOTTOM,
                    0L
                ).apply { isDisposable = false }

                val applicationContext = activity.applicationContext
                val name = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 10.toString())
                Log.i("Analytics_Events", StringUtils.normalize(name))
                AnalyticsLogger.trackers[0].logEvent(applicationContext, name)
            }
            6 -> {
                val imagePos = IntArray(2)
                // Here the anchor comes from the whole root frame rather than from a single
                // control.
                activity.rootFrame.getLocationInWindow(imagePos)

                val location = Point()
                // The anchor is the frame's horizontal centre, 1/50 of its height below its top; a
                // 1080x2000 frame at (0, 0) gives (540, 40).
                location.x = imagePos[0] + activity.rootFrame.width / 2
                location.y = imagePos[1] + activity.rootFrame.height / 50

                // Only this branch passes 4500L as the last createBubble argument; every other
                // createBubble call in this class passes 0L.
                activity.sessionTracker =
                    layout.createBubble(
                        layout.resources.getString(R.string.tutorial_step_17),
                        location,
                        Side.BOTTOM,
                        4500L
                    ).apply { isDisposable = false }

                val applicationContext = activity.applicationContext
                // This step reports number 0.
                val name = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 0.toString())
                Log.i("Analytics_Events", StringUtils.normalize(name))
                AnalyticsLogger.trackers[0].logEvent(applicationContext, name)
            }
            else -> {
                val imagePos = IntArray(2)
                activity.getButtonImage(2).getLocationInWindow(imagePos)

                val location = Point(
                    imagePos[0] + activity.getButtonImage(0).measuredWidth / 2,
                    imagePos[1] + activity.getButtonImage(0).measuredHeight
                )

                // Uses the same bubble side and last argument as step 0, with the step_39 text,
                // and reports the same number 2.
                activity.sessionTracker = layout.createBubble(
                    layout.resources.getString(R.string.tutorial_step_39),
                    location,
                    Side.TOP,
                    0L
                ).apply { isDisposable = false }

                val applicationContext = activity.applicationContext
                val name = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 2.toString())
                Log.i("Analytics_Events", StringUtils.normalize(name))
                AnalyticsLogger.trackers[0].logEvent(applicationContext, name)
            }
        }
    }
}
