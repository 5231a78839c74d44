/*
 * Drives the tutorial stages around the pattern editor sheet, choosing one branch by step when the
 * action is invoked. Hint steps 0, 2 and 3 refresh or expand the sheet, point a bubble at a
 * control-panel button, keep it in activity.sessionTracker and log a tutorial_step event.
 * Advancing steps (1 and else) dispose that stored bubble, move tutorialSteps forward, log the
 * level and the step, show a bubble above the panel and hand the next stage to launchDelayed with
 * 2000L. The else branch also sets padLongPressed and padEdited to true in AppPrefs before moving
 * on.
 */
package app.ui

import android.graphics.Point
import android.util.Log
import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import app.ralnovik.ui2.Side
import app.ralnovik.views.MainBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.TutorialFrameLayout
import com.calnebex.ralnovik.components.bottomSheet.PatternEditorSheet
import helpers.CoroutineHelper.launchDelayed
import app.billing.AppPrefs
import text.StringUtils

/**
 * Carries the activity, its binding, the editor sheet, the bubble overlay and the step index; the
 * binding and the sheet supply anchors and resources, and the activity receives the stored bubble.
 */
class TutorialStepAction2(
    val activity: MainActivity,
    val binding: MainBinding,
    val sheet: PatternEditorSheet,
    val layout: TutorialFrameLayout,
    val step: Int
) : () -> Unit {

    /**
     * Takes the sheet first and the activity third and forwards to the primary constructor, so
     * both argument orders build identical objects.
     */
    constructor(
        sheet: PatternEditorSheet,
        binding: MainBinding,
        activity: MainActivity,
        layout: TutorialFrameLayout,
        step: Int
    ) : this(activity, binding, sheet, layout, step)

    override fun invoke() {
        when (step) {
            0 -> {
                // Steps 0 and 3 both refresh cellsMap before reading the editor button's position.
                sheet.cellsMap.refresh()
                val imagePos = IntArray(2)
                val editorButton = binding.controlPanel.binding.editorButton
                editorButton.getLocationInWindow(imagePos)
                // The anchor is editorButton's horizontal centre on its top edge; a button at
                // (500, 1700) that is 100 wide gives (550, 1700), which is paired with
                // Side.BOTTOM.
                val location = Point(
                    imagePos[0] + editorButton.measuredWidth / 2,
                    imagePos[1]
                )
                activity.sessionTracker = layout.createBubble(
                    sheet.resources.getString(R.string.tutorial_step_36),
                    location,
                    Side.BOTTOM,
                    0L
                ).apply { isDisposable = false }

                // Report the reached tutorial step to every analytics tracker
                val applicationContext = activity.applicationContext
                val name = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 7.toString())
                Log.i("Analytics_Events", StringUtils.normalize(name))
                AnalyticsLogger.trackers[0].logEvent(applicationContext, name)
            }
            1 -> {
                // Disposes the bubble kept by an earlier hint step; the ?. skips the call when
                // sessionTracker is null.
                activity.sessionTracker?.dispose()
                val tutorialLayout = binding.tutorialLayout
                val controlPanel = binding.controlPanel
                val tutorialSteps = tutorialLayout.tutorialSteps
                // The !! throws NullPointerException if the tutorial layout has no tutorialSteps;
                // the level logged next is read after next() has run.
                tutorialSteps!!.next()

                AnalyticsLogger.logTutorialLevel(AppPrefs.tutorialLevel.value, sheet.context)

                val imagePos = IntArray(2)
                binding.panelAnchor.getLocationInWindow(imagePos)
                // The x is panelAnchor's x plus half the panel width, and the y is a tenth of the
                // panel height above the anchor; an anchor at (0, 1500) with a 1080x400 panel
                // gives (540, 1460).
                val location = Point(
                    imagePos[0] + controlPanel.width / 2,
                    imagePos[1] - controlPanel.height / 10
                )

                // Unlike the hint bubbles, this one is not stored in sessionTracker and is created
                // with Side.NONE and 3000L.
                layout.createBubble(
                    sheet.resources.getString(R.string.tutorial_step_14),
                    location,
                    Side.NONE,
                    3000L
                )

                AnalyticsLogger.logTutorialStep(activity.applicationContext)

                // Hands continueTutorial(activity) to launchDelayed together with the sheet and
                // 2000L, so the next stage is scheduled from here and not run inline.
                launchDelayed(sheet, continueTutorial(activity), 2000L)
            }
            2 -> {
                // expand() is called first, and the state check below reads the sheet's state
                // right after that call.
                sheet.expand()

                val imagePos = IntArray(2)
                binding.controlPanel.binding.sheetButton.getLocationInWindow(imagePos)
                val location = Point(
                    imagePos[0] + binding.controlPanel.width / 2,
                    imagePos[1]
                )

                // The hint is only shown while the sheet is fully expanded
                if (sheet.bottomSheetBehavior.state
                    == BottomSheetBehavior.STATE_EXPANDED) {
                    activity.sessionTracker = layout.createBubble(
                        sheet.resources.getString(R.string.tutorial_step_10),
                        location,
                        Side.BOTTOM,
                        0L
                    ).apply { isDisposable = false }
                }

                // The event is logged whether or not the bubble was created; this step reports
                // number 4.
                val applicationContext = activity.applicationContext
                val name = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 4.toString())
                Log.i("Analytics_Events", StringUtils.normalize(name))
                AnalyticsLogger.trackers[0].logEvent(applicationContext, name)
            }
            3 -> {
                sheet.cellsMap.refresh()
                val imagePos = IntArray(2)
                val editorButton = binding.controlPanel.binding.editorButton
                editorButton.getLocationInWindow(imagePos)
                val location = Point(
                    imagePos[0] + editorButton.measuredWidth / 2,
                    imagePos[1]
                )

                // Same flow as step 0, but with the step_35 text.
                activity.sessionTracker = layout.createBubble(
                    sheet.resources.getString(R.string.tutorial_step_35),
                    location,
                    Side.BOTTOM,
                    0L
                ).apply { isDisposable = false }

                val applicationContext = activity.applicationContext
                val name = String.format("%s_%s", AnalyticsEvent.tutorial_step.toString(), 7.toString())
                Log.i("Analytics_Events", StringUtils.normalize(name))
                AnalyticsLogger.trackers[0].logEvent(applicationContext, name)
            }
            else -> {
                activity.sessionTracker?.dispose()
                val tutorialLayout = binding.tutorialLayout
                val controlPanel = binding.controlPanel
                val tutorialSteps = tutorialLayout.tutorialSteps
                tutorialSteps!!.next()
                // Unlike step 1, this branch records both pad flags as true and later schedules
                // continueTutorialAfterPadEdit instead of continueTutorial.
                AppPrefs.padLongPressed.value = true
                AppPrefs.padEdited.value = true

                AnalyticsLogger.logTutorialLevel(AppPrefs.tutorialLevel.value, sheet.context)

                val imagePos = IntArray(2)
                binding.panelAnchor.getLocationInWindow(imagePos)
                val location = Point(
                    imagePos[0] + controlPanel.width / 2,
                    imagePos[1] - controlPanel.height / 10
                )

                layout.createBubble(
                    sheet.resources.getString(R.string.tutorial_step_14),
                    location,
                    Side.NONE,
                    3000L
                )

                AnalyticsLogger.logTutorialStep(activity.applicationContext)

                // Scheduled on the sheet with the same 2000L as step 1.
                launchDelayed(sheet, continueTutorialAfterPadEdit(activity), 2000L)
            }
        }
    }
}
