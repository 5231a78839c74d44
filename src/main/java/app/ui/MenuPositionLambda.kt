/*
 * Positions a view against the menu's bottom panel and pads the pack list so that no items sit
 * hidden behind it. The mode given at construction picks the behaviour. Mode 0 moves the view
 * itself and mode 1 moves its parent; both skip the padding when w0_2.q() returns true. Any other
 * mode only pads, using the pack view's height in place of the panel's.
 */
package app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.datastore.preferences.protobuf.w0_2
import com.calnebex.ralnovik.activities.MenuActivity

internal class MenuPositionLambda(private val activity: MenuActivity, private val mode: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val view = p1 as View
        when (mode) {
            0 -> {
                if (!w0_2.q()) {
                    // The padding is the view height plus the panel height, for example 150 + 200
                    // = 350.
                    activity.getPackAdapter().applyBottomPadding(view.height + (activity.binding.bottomPanel as RelativeLayout).height)
                }
                // This puts the view's bottom edge on the panel's top; with the panel at y 1800
                // and a view 150 high, y becomes 1650.
                view.y = (activity.binding.bottomPanel as RelativeLayout).y - view.height
            }
            1 -> {
                if (!w0_2.q()) {
                    activity.getPackAdapter().applyBottomPadding(view.height + (activity.binding.bottomPanel as RelativeLayout).height)
                }
                (view.parent as ViewGroup).y = (activity.binding.bottomPanel as RelativeLayout).y - view.height
            }
            else -> {
                activity.getPackAdapter().applyBottomPadding(view.height + activity.getPackView().height)
            }
        }
    }
}
