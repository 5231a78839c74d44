/*
 * Builds one of several menu objects, chosen by the mode given at construction, each time invoke
 * runs. Mode 0 finds the tutorial frame, 1 creates a Play review manager, 2 builds the star-rating
 * popup, 3 makes a MenuLayout, 4 reads the is_landscape boolean resource, and any other mode sizes
 * and loads the menu banner ad. The return type is Any?, so callers must cast the result to the
 * type their mode produces.
 */
package app.ui

import android.util.Size
import android.widget.LinearLayout
import app.ads2.AdType
import app.ads2.AdsRouter
import app.ralnovik.ui.MenuLayout
import app.popup.AnchoredPopup
import com.google.android.play.core.review.ReviewManagerFactory
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.components.TutorialFrameLayout
import app.ads2.AdBannerBase
import com.calnebex.core.CalnebexActivity

internal class MenuLazyInitLambda(private val activity: MenuActivity, private val mode: Int) : () -> Any? {
    override fun invoke(): Any? {
        return when (mode) {
            0 -> activity.findViewById<TutorialFrameLayout>(R.id.tutorial)
            1 -> ReviewManagerFactory.create(activity.applicationContext ?: activity)
            2 -> {
                val popup = AnchoredPopup(activity.window.context, R.layout.dialog_tutorial, R.drawable.bg_popup)
                val stars = popup.contentView.findViewById<LinearLayout>(R.id.tutorial_stars)!!
                for (i in 0 until stars.childCount) {
                    // Each star gets its own listener carrying its index, so a tap on star i can
                    // fill stars 0 through i.
                    stars.getChildAt(i).setOnClickListener(RateClickListener(activity, i, stars, popup))
                }
                popup
            }
            3 -> MenuLayout(activity)
            4 -> activity.resources.getBoolean(R.bool.is_landscape)
            else -> {
                val banner = AdsRouter.getAd(AdType.BannerMenu) as AdBannerBase
                // Takes 90% of the screen width and divides by densityDpi/160, the Android dp
                // scale; for width 1080 and densityDpi 420 that gives 972 / 2.625 = 370, with
                // height 370/6 = 61 in portrait or 370/8 = 46 in landscape.
                val width = ((CalnebexActivity.activeInstance!!.screenSize.width * 0.9f) /
                        (CalnebexActivity.activeInstance!!.displayMetrics.densityDpi.toFloat() / 160)).toInt()
                banner.updateSize(
                    activity,
                    width,
                    (width / (if (activity.isLandscape.value as Boolean) 8.0f else 6.0f)).toInt()
                )
                banner.load(activity, null)
                banner
            }
        }
    }
}
