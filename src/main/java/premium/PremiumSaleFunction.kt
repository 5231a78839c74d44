package premium

import android.view.View
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.PremiumSaleActivity

/**
 * PremiumSaleActivity's view look-ups (its lazy fields) by kind: 0 timer, 1 close button, 2 background,
 * 4 subscribe button, 5 discount badge, 6 title, 7 sale price, 8 regular yearly price. Kind 3 runs once the
 * close button is laid out: it moves the button below the top safe inset (as PremiumActivity's header).
 */
class PremiumSaleFunction(private val activity: PremiumSaleActivity, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> activity.findViewById<View>(R.id.sale_timer)
        1 -> activity.findViewById<View>(R.id.sale_close)
        2 -> activity.findViewById<View>(R.id.sale_background)
        3 -> {
            val close = activity.closeButton.value as View
            close.y += activity.safeInsets().top
            Unit
        }
        4 -> activity.findViewById<View>(R.id.sale_subscribe)
        5 -> activity.findViewById<View>(R.id.sale_discount)
        6 -> activity.findViewById<View>(R.id.sale_title)
        7 -> activity.findViewById<View>(R.id.sale_price)
        else -> activity.findViewById<View>(R.id.sale_year_price)
    }
}
