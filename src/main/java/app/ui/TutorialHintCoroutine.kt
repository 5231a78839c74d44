/*
 * When online, shows a tutorial arrow bubble pointing at the menu's navigation button, pulses the
 * button and records that the projects tip was shown. When offline it does nothing and sets no
 * flag.
 */
package app.ui

import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.components.radio.NavigationButton
import kotlinx.coroutines.CoroutineScope
import app.billing.AppPrefs
import app.ralnovik.ui2.Side
import app.ralnovik.ui2.TutorialArrowView
import device.DeviceUtils

class TutorialHintCoroutine(private val activity: MenuActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (DeviceUtils.isOnline(activity)) {
            val layout = activity.getTutorialLayout()
            val btn = activity.binding.navigationButton as NavigationButton
            val arrow = TutorialArrowView(layout.context).apply {
                pivot = Side.BOTTOM
                view = btn
                setPadding(20, 20, 20, 20)
                setText(R.string.navigation_projects_click)
            }
            // The bubble is given 7000 ms, and disposable is cleared only after the bubble has
            // been shown.
            layout.showBubble(arrow, 7000L)
            arrow.disposable = false
            DeviceUtils.pulse(btn, 2000L, 0L)
            AppPrefs.projectsTipShown.value = true
        }
    }
}
