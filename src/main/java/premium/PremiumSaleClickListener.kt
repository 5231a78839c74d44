package premium

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import android.view.View
import androidx.datastore.preferences.protobuf.w0_2
import app.billing2.PurchaseFlow
import com.calnebex.ralnovik.activities.PremiumSaleActivity

/**
 * PremiumSaleActivity's buttons: 0 closes the screen, 1 subscribes to the yearly plan (the sale price) through
 * the billing flow with the plan's offer token. Premium users are only let out.
 */
class PremiumSaleClickListener(private val activity: PremiumSaleActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (action == 0) {
            AnalyticsLogger.logEvent(activity.applicationContext, AnalyticsEvent.premium_close)
            activity.finish()
            return
        }
        if (w0_2.q()) {
            activity.finish()
            return
        }
        val plan = w0_2.i().billing.primaryPlan
        val flow = PurchaseFlow(activity, plan.product, plan.product.session)
        flow.offerToken = plan.offerDetails?.offerToken
        flow.launchPurchaseFlow()
    }
}
