package premium

import android.widget.TextView
import androidx.datastore.preferences.protobuf.w0_2
import com.calnebex.ralnovik.activities.PremiumSaleActivity
import java.text.NumberFormat
import kotlin.math.roundToInt

/**
 * Refreshes PremiumSaleActivity from billing (on resume and when the billing connection reports): premium users
 * leave the screen; otherwise the sale price is the yearly plan, the struck-through price is a year of the
 * monthly plan, and the badge is the saving between them (e.g. $29.99 against 12 x $4.99 = $59.88: "-50%").
 */
class PremiumSaleUpdate(private val activity: PremiumSaleActivity) : Runnable {
    override fun run() {
        if (w0_2.q()) {
            activity.finish()
            return
        }
        val billing = w0_2.i().billing
        (activity.priceTextView.value as TextView).text = billing.primaryPlan.price
        val yearly = billing.primaryPlan.pricingList?.firstOrNull() ?: return
        val monthly = billing.secondaryPlan.pricingList?.firstOrNull() ?: return
        val yearOfMonths = monthly.getPriceAmount() * 12
        (activity.yearPriceTextView.value as TextView).text =
            (monthly.currencyFormat.value as NumberFormat).format(yearOfMonths)
        val saving = (100 * (1 - yearly.getPriceAmount() / yearOfMonths)).roundToInt()
        (activity.discountView.value as TextView).text = "-$saving%"
    }
}
