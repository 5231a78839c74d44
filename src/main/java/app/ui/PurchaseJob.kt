/*
 * Starts a subscription purchase from the premium screen. It chooses a plan from the selector
 * index and logs a click event carrying that plan's offerId to the first tracker. It then launches
 * PurchaseFlow with the plan's product and offer token. After five seconds it switches to the main
 * dispatcher so that ShowPremiumContentJob can restore the button. When w0_2.q() returns true, the
 * activity finishes instead, and nothing is logged or launched.
 */
package app.ui

import android.app.Activity
import android.util.Log
import android.view.View
import com.calnebex.ralnovik.activities.PremiumActivity
import analytics.AnalyticsLogger
import analytics.AnalyticsEvent
import androidx.datastore.preferences.protobuf.w0_2
import app.billing2.PurchaseFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import text.StringUtils

class PurchaseJob(
    private val activity: PremiumActivity,
    private val view: View
) {

    suspend fun run() {
        if (w0_2.q()) {
            activity.finish()
            return
        }

        // The first plan is replaced by its offer variant when that one has subscription offer details
        val offer = when (activity.binding.planSelector.selectIndex) {
            0 -> PremiumActivity.billingManager.offerPlan.takeIf { it.offerDetails != null } ?: PremiumActivity.billingManager.primaryPlan
            1 -> PremiumActivity.billingManager.secondaryPlan
            else -> PremiumActivity.billingManager.tertiaryPlan
        }

        val trackers = AnalyticsLogger.trackers
        if (activity.premiumOffered) {
            // For an offerId of x, the event name becomes subs_click_pre_tutor_x. The tracker
            // receives this raw name, and only the Log line uses the normalized form.
            val eventName = String.format("%s_%s", AnalyticsEvent.subs_click_pre_tutor.toString(), offer.offerId)
            Log.i("Analytics_Events", StringUtils.normalize(eventName))
            trackers[0].logEvent(activity.applicationContext, eventName)
        } else {
            val eventName = String.format("%s_%s", AnalyticsEvent.subs_click.toString(), offer.offerId)
            Log.i("Analytics_Events", StringUtils.normalize(eventName))
            trackers[0].logEvent(activity.applicationContext, eventName)
        }

        val purchaseFlow = PurchaseFlow(
            view.context as Activity,
            offer.product,
            offer.product.session
        )
        // The offer token stays null when the chosen plan has no offer details.
        purchaseFlow.offerToken = offer.offerDetails?.offerToken
        purchaseFlow.launchPurchaseFlow()

        delay(5000)
        withContext(Dispatchers.Main) { ShowPremiumContentJob(activity).run() }
    }
}
