package databinding

import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.calnebex.core.components.FontTextView
import com.calnebex.core.components.font.AppFontButton
import com.calnebex.core.components.font.AppFontTextView
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.SelectorLinearLayout

/**
 * Views of res/layout/activity_premium.xml (PremiumActivity). The constructor takes the views the activity binds;
 * the plan price texts are looked up here. payButton (= continueButton / actionButton) starts the purchase,
 * progressBar shows until the prices are loaded, planSelector holds the three plans.
 */
class ActivityPremiumBinding(
    val root: RelativeLayout,
    val header: AppFontTextView,
    val divider: View,
    val descriptionText: FontTextView,
    val progressBar: ProgressBar,
    val planSelector: SelectorLinearLayout,
    val payButton: AppFontButton,
    val closeButton: ImageButton,
    val firstFeatureText: FontTextView,
    val secondFeatureText: FontTextView,
    val thirdFeatureText: FontTextView,
    val fourthFeatureText: FontTextView
) {
    val selector: SelectorLinearLayout get() = planSelector
    val continueButton: AppFontButton get() = payButton
    val actionButton: AppFontButton get() = payButton

    /** Intro-offer line under the plans (R.id.price_subtext); invisible without an offer. */
    val offerPriceText: TextView = root.findViewById<TextView>(R.id.price_subtext)!!
    val primaryPriceText: TextView = root.findViewById<TextView>(R.id.primary_price_text)!!
    val primaryPeriodText: TextView = root.findViewById<TextView>(R.id.primary_period_text)!!
    val secondaryPriceText: TextView = root.findViewById<TextView>(R.id.secondary_price_text)!!
    val tertiaryPriceText: TextView = root.findViewById<TextView>(R.id.tertiary_price_text)!!
}
