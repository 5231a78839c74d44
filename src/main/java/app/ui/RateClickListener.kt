/*
 * Handles a tap on one star of the rating popup. It logs an analytics event named for the star and
 * fills that star and every star before it. It then sets AppPrefs.reviewShown on both paths. Index
 * 4 and above starts the Play in-app review flow, but only when the activity holds review info;
 * the popup is dismissed when that flow completes. Lower ratings post a TaskRunner holding the
 * popup to run after 500 ms.
 */
package app.ui

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import analytics.AnalyticsLogger
import analytics.AnalyticsEvent
import app.billing.AppPrefs
import app.popup.AnchoredPopup
import app.dispatch.TaskRunner
import com.google.android.play.core.review.ReviewManager
import text.StringUtils
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MenuActivity

internal class RateClickListener(private val activity: MenuActivity, private val index: Int, private val layout: LinearLayout, private val tutorialDialog: AnchoredPopup) : View.OnClickListener {
    override fun onClick(view: View) {
        // The star number is counted from one, so index 2 appends "_3" to the app_rate event name.
        val event = String.format("%s_%s", AnalyticsEvent.app_rate.toString(), Integer.toString(index + 1))
        Log.i("Analytics_Events", StringUtils.normalize(event))
        AnalyticsLogger.sinks[0].logEvent(activity, event)
        for (i in index downTo 0) {
            (layout.getChildAt(i) as ImageView).setImageResource(R.drawable.ic_star_2)
        }
        val tutorial = tutorialDialog
        if (index >= 4) {
            AppPrefs.reviewShown.set(true)
            // Without review info (not requested or not granted), this branch returns without
            // touching the popup. The Play in-app review flow closes the popup when it ends.
            val reviewInfo = activity.reviewFactory
            if (reviewInfo != null) {
                val manager = activity.reviewManager.value as ReviewManager
                manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener { tutorial.dismiss() }
            }
            return
        }
        AppPrefs.reviewShown.set(true)
        layout.postDelayed(TaskRunner(tutorial, 12), 500)
    }
}
