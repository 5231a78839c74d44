/*
 * Reverses the purchase click's UI changes: it hides the progress bar and makes the action button
 * visible and clickable again.
 */
package app.ui

import android.view.View
import com.calnebex.ralnovik.activities.PremiumActivity

class ShowPremiumContentJob(
    private val activity: PremiumActivity
) {

    suspend fun run() {
        activity.binding.progressBar.visibility = View.INVISIBLE
        activity.binding.actionButton.visibility = View.VISIBLE
        activity.binding.actionButton.isClickable = true
    }
}
