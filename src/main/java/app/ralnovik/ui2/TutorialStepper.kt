/*
 * Holds an ordered list of steps and the index of the current one. Any index outside the list
 * means there is no current step. Moving to another index ends the old step and clears the
 * highlight layer. Every call to goToStep requests an overlay redraw.
 */
package app.ralnovik.ui2

import com.calnebex.ralnovik.components.TutorialFrameLayout

class TutorialStepper(
    private val frameLayout: TutorialFrameLayout,
    private val steps: List<TutorialStep>
) {
    var index = 0

    fun reset() {
        frameLayout.contentLayer.removeAllViews()
        // Jumping to steps.size leaves no current step, which ends the tutorial.
        goToStep(steps.size)
        frameLayout.invalidateOverlays()
    }

    val currentStep: TutorialStep?
        get() {
            return if (index in steps.indices) {
                steps[index]
            } else {
                null
            }
        }

    fun goToStep(stepIndex: Int) {
        // Re-selecting the current index skips onStepEnd and only redraws.
        if (index != stepIndex) {
            currentStep?.let {
                it.onStepEnd()
                it.frameLayout.highlightLayer.removeAllViews()
            }
            index = stepIndex
            currentStep
        }
        frameLayout.invalidateOverlays()
    }

    /** Moves on to the following step (TutorialStepAction2 at a level's end). */
    fun next() = goToStep(index + 1)
}
