/*
 * Logs that the review popup was shown, then shows the popup held in the activity's billingManager
 * at the tutorial layout; that value must be an AnchoredPopup or the cast throws.
 */
package app.ui

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import com.calnebex.ralnovik.activities.MenuActivity
import kotlinx.coroutines.CoroutineScope
import app.popup.AnchoredPopup

class ShowReviewPopupCoroutine(private val activity: MenuActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val appCtx = activity.applicationContext
        AnalyticsLogger.instance.trackEvent(appCtx, AnalyticsEvent.popup_review_showed)
        (activity.billingManager.value as AnchoredPopup).showAt(
            17,
            activity.getTutorialLayout()
        )
    }
}
