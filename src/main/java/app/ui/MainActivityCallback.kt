/*
 * Serves as one lambda-typed callback for the main activity, with caseIndex choosing among five
 * behaviours and p1 cast per case to a View or a Boolean. Every case returns Unit. Case 0
 * repositions the bottom sheet, side panel and effects panel against a measured view and advances
 * the tutorial when the sheet is expanded. Case 1 points a tutorial bubble at a view. Cases 2 and
 * 3 toggle pads for the selected pattern or group. Any other index finishes the activity.
 */
package app.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.data.Audio
import app.ralnovik.ui2.Side as Pivot
import app.ralnovik.ui2.TutorialArrowView as TutorialBubble

class MainActivityCallback(
    private val caseIndex: Int,
    private val activity: MainActivity
) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        when (caseIndex) {
            0 -> {
                val v = p1 as View
                val binding = activity.binding

                val slideView = binding!!.sidePanel
                val root = binding.tutorialLayout
                val leftView = binding.bottomSheet
                val panelContainer = binding.effectsBar

                // Each view is placed so its bottom edge sits on v's top edge inside the tutorial
                // layout. For example, root 1000, v 100 and sheet 300 give y = 600.
                leftView.y = (root.height - v.height - leftView.height).toFloat()
                slideView.y = (root.height - v.height - slideView.height).toFloat()

                val panel: View = panelContainer.container as RelativeLayout
                if (panel.visibility == View.VISIBLE) {
                    val fullHeight = activity.binding!!.contentLayout.measuredHeight.toFloat()
                    val weight = (activity.padsView().layoutParams as LinearLayout.LayoutParams).weight
                    // Scales the current pads height to what it would be at weight 7.45. For
                    // example, height 500 at weight 5 gives 745, and at weight 7.45 the value
                    // equals the current height.
                    val padsHeight = activity.padsView().height * 7.45f / weight
                    // The panel takes the height left below the pads' top and their projected
                    // height, minus v's height. heightDelta records how much the panel shrinks,
                    // for the shift below.
                    val panelHeight = fullHeight - activity.padsView().top - padsHeight - v.height
                    val heightDelta = panel.height - panelHeight
                    val newHeight = panelHeight.toInt()
                    // Layout params are reassigned only when the height actually changes, so an
                    // unchanged panel does not trigger a new layout request.
                    if (panel.height != newHeight) {
                        val panelParams = panel.layoutParams
                        panelParams.height = newHeight
                        panel.layoutParams = panelParams
                    }
                    val bottomView = activity.padsView()
                    val viewGroup = bottomView.layoutParams as LinearLayout.LayoutParams
                    val oldWeight = viewGroup.weight
                    // The exact float comparison means the weight change and the y shift happen
                    // only on a call where the weight is not yet 7.45. The panel then moves by
                    // (oldWeight − 7.45) tenths of fullHeight, plus heightDelta, minus 1.5% of the
                    // pads height.
                    if (oldWeight != 7.45f) {
                        viewGroup.weight = 7.45f
                        activity.padsView().layoutParams = viewGroup
                        panel.y = panel.y - ((oldWeight - 7.45f) * fullHeight / 10.0f + heightDelta -
                                activity.padsView().height * 0.015f)
                    }
                }

                if (activity.isTutorial) {
                    val binding2 = activity.binding
                    // 3 is the expanded sheet state
                    if (binding2!!.bottomSheet.bottomSheetBehavior.state == 3) {
                        val binding3 = activity.binding
                        val slider = binding3!!.tutorialLayout.tutorialSteps
                        if (slider != null) {
                            val targetSlide = slider.currentStep
                            // Advances only when the tutorial steps view and its current step are
                            // both non-null.
                            targetSlide?.advance()
                        }
                        val tutorialSlide = activity.highlightView
                        if (tutorialSlide != null) {
                            // Lifts the highlight by the bottom bar's height, so it stays above
                            // the expanded sheet.
                            tutorialSlide.y = tutorialSlide.y - activity.bottomBar().height
                        }
                    }
                }
            }
            1 -> {
                val v = p1 as View
                val binding = activity.binding
                val root = binding!!.tutorialLayout

                val pivot = Pivot.BOTTOM
                // The bubble is anchored to v with a bottom pivot, given 20px padding and shown
                // with no delay.
                val bubble = TutorialBubble(root.context)
                bubble.pivot = pivot
                bubble.view = v
                bubble.setPadding(20, 20, 20, 20)
                bubble.setText(R.string.tutorial_select_pattern)
                root.showBubble(bubble, 0L)
            }
            2 -> {
                val activate = p1 as Boolean
                if (activate) {
                    // Activating clicks the selected pattern's pad only when its active flag
                    // differs, so an already active pad is not toggled off. Deactivating passes
                    // the whole selected group to clickGroupPads instead.
                    val pad = activity.getPad(
                        Audio.instance.getSelectedPattern()
                    )
                    if (pad.active != activate) {
                        pad.performClick()
                    }
                } else {
                    activity.clickGroupPads(
                        Audio.instance.getSelectedGroup(), activate
                    )
                }
            }
            3 -> {
                val activate = p1 as Boolean
                // Unlike case 2, the flag always goes to clickGroupPads for the selected group.
                activity.clickGroupPads(
                    Audio.instance.getSelectedGroup(), activate
                )
            }
            else -> {
                // isStarted is only ever set to true here and never cleared for false. The
                // activity finishes in both cases.
                if (p1 as Boolean) {
                    MainActivity.isStarted = true
                }
                activity.finish()
            }
        }
        // Unit satisfies the Any return type for every case.
        return Unit
    }
}
