/*
 * Shows a tutorial text bubble in the activity's tutorial layout at the point (x, y) given by the
 * two arguments, always with a bottom pivot. Modes 0 and 1 use the vibro start text, and mode 2 or
 * any other mode uses the badge text. It returns whatever createBubbleWithText returns.
 */
package app.ui

import android.graphics.Point
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.TutorialFrameLayout
import tutorial.Pivot

class TutorialPointFunction(
    private val mode: Int,
    private val activity: MainActivity
) : (Any?, Any?) -> Any {
    override fun invoke(p1: Any?, p2: Any?): Any {
        // Both casts run before mode is checked, so non-Int arguments throw in every mode.
        val x = p1 as Int
        val y = p2 as Int
        return when (mode) {
            0 -> {
                val binding = activity.binding

                // binding must be non-null, or !! throws before any bubble is created.
                TutorialFrameLayout.createBubbleWithText(
                    binding!!.tutorialLayout,
                    R.string.tutorial_start_vibro,
                    Point(x, y),
                    Pivot.BOTTOM
                )
            }
            1 -> {
                val binding = activity.binding

                TutorialFrameLayout.createBubbleWithText(
                    binding!!.tutorialLayout,
                    R.string.tutorial_start_vibro,
                    Point(x, y),
                    Pivot.BOTTOM
                )
            }
            2 -> {
                val binding = activity.binding

                TutorialFrameLayout.createBubbleWithText(
                    binding!!.tutorialLayout,
                    R.string.tutorial_start_badge,
                    Point(x, y),
                    Pivot.BOTTOM
                )
            }
            else -> {
                val binding = activity.binding

                TutorialFrameLayout.createBubbleWithText(
                    binding!!.tutorialLayout,
                    R.string.tutorial_start_badge,
                    Point(x, y),
                    Pivot.BOTTOM
                )
            }
        }
    }
}
