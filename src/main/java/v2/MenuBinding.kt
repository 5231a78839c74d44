/*
 * Holds the menu screen's views as constructor fields; it finds and inflates nothing itself, so
 * whatever creates it passes in every view.
 */
package v2

import android.view.View
import android.widget.RelativeLayout
import com.calnebex.core.components.font.AppFontTextView
import com.calnebex.ralnovik.components.BottomNavigation
import com.calnebex.ralnovik.components.TutorialFrameLayout
import com.calnebex.ralnovik.components.ViewPager
import com.calnebex.ralnovik.components.packview.PackImageFrameLayout
import com.calnebex.ralnovik.components.radio.NavigationButton

/** Views of res/layout/activity_menu.xml (MenuActivity). projectsButton is the "projects" tab (R.id.nav_projects). */
class MenuBinding(
    val root: TutorialFrameLayout,
    val topView: View,
    val packImage: PackImageFrameLayout,
    val packTitle: AppFontTextView,
    val bottomPanel: RelativeLayout,
    val bottomNavigation: BottomNavigation,
    val viewPager: ViewPager,
    val projectsButton: NavigationButton,
    val bottomView: View
) {
    /**
     * A second name for projectsButton: each read returns that same view, with no field of its
     * own.
     */
    val navigationButton: NavigationButton get() = projectsButton
}
