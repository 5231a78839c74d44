/*
 * Handles clicks on the premium screen according to action. Action 0 logs a close event and
 * finishes the screen. Action 1 posts TaskRunner to the UI thread. Any other value starts a
 * purchase.
 */
package app.ui

import android.view.View
import analytics.AnalyticsLogger
import analytics.AnalyticsEvent
import androidx.datastore.preferences.protobuf.w0_2
import app.dispatch.TaskRunner
import com.calnebex.ralnovik.activities.PremiumActivity
import kotlinx.coroutines.Dispatchers

class PremiumClickListener(val activity: PremiumActivity, val action: Int) : View.OnClickListener {
    override fun onClick(btn: View) {
        when (action) {
            0 -> {
                // This picks the same event that the back handler logs for the premium screen.
                if (activity.premiumOffered) {
                    AnalyticsLogger.logEvent(
                        activity.applicationContext,
                        AnalyticsEvent.premium_close_tutorial
                    )
                } else {
                    AnalyticsLogger.logEvent(activity.applicationContext, AnalyticsEvent.premium_close)
                }
                activity.finish()
            }

            1 -> activity.runOnUiThread(TaskRunner(activity, 13))
            else -> {
                // The button is hidden and disabled, and the progress bar is shown, before
                // PurchaseJob is handed to w0_2.v with Dispatchers.Default. ShowPremiumContentJob
                // later reverses these three changes.
                activity.binding.actionButton.setVisibility(View.INVISIBLE)
                activity.binding.actionButton.setClickable(false)
                activity.binding.progressBar.setVisibility(View.VISIBLE)
                w0_2.v(activity, Dispatchers.Default) { PurchaseJob(activity, btn).run() }
            }
        }
    }
}
