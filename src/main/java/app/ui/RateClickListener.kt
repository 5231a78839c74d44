package app.ui

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.analytics.Analytics
import analytics.AnalyticsEvent
import app.billing.AppPrefs
import app.popup.AnchoredPopup
import app.results.ResultForwarder
import app.review.BillingManager
import app.review.BillingPurchaseState
import app.dispatch.TaskRunner
import app.tasks.Callback
import container.RuleTask
import app.text.TextFormat
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MenuActivity

/**
 * Handles a tap on the star at a 0-based index and fills that star and the ones before it.
 */
internal class RateClickListener(private val activity: MenuActivity, private val index: Int, private val layout: LinearLayout, private val tutorialDialog: AnchoredPopup) : View.OnClickListener {
    override fun onClick(view: View) {
        // The suffix is the 1-based star count, so index 2 gives "_3".
        val event = String.format("%s_%s", AnalyticsEvent.app_rate.toString(), Integer.toString(index + 1))
        Log.i("Analytics_Events", TextFormat.forLog(event))
        // Only the first logger receives the event.
        Analytics.loggers[0].logEvent(activity, event)
        // Stars after index keep their current image.
        for (i in index downTo 0) {
            (layout.getChildAt(i) as ImageView).setImageResource(R.drawable.ic_star_2)
        }
        val tutorial = tutorialDialog
        // Index 4 is the fifth star; only a full rating takes the review branch.
        if (index >= 4) {
            AppPrefs.reviewShown.set(true)
            // With a null reviewManager, this branch returns without touching the popup.
            if (activity.reviewManager != null) {
                val manager = activity.reviewFactory.value as BillingManager
                val reviewInfo = activity.reviewManager!! as BillingPurchaseState
                val task: Task<Void?>
                // noDialog yields an already-completed task, so the same listeners still run.
                if (reviewInfo.noDialog) {
                    task = Tasks.forResult(null)
                } else {
                    val intent = Intent(activity, PlayCoreDialogWrapperActivity::class.java)
                    intent.putExtra("confirmation_intent", reviewInfo.confirmationIntent)
                    intent.putExtra("window_flags", activity.window.decorView.windowSystemUiVisibility)
                    val taskCompletionSource = TaskCompletionSource<Void?>()
                    val handler: Handler = manager.handler
                    // The completion source travels inside the receiver; the task used below
                    // completes only through it.
                    intent.putExtra("result_receiver", ResultForwarder(handler, taskCompletionSource, 1))
                    activity.startActivity(intent)
                    task = taskCompletionSource.task
                }
                task.addOnCompleteListener(RuleTask(2, activity, tutorial))
                    .addOnFailureListener(Callback(tutorial, 11))
            }
            return
        }
        // Lower ratings also mark the review as shown, then pass the popup to TaskRunner after 500
        // ms.
        AppPrefs.reviewShown.set(true)
        layout.postDelayed(TaskRunner(tutorial, 12), 500)
    }
}
