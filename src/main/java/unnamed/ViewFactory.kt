package unnamed

import android.app.Activity
import android.view.View
import com.calnebex.ralnovik.R

/**
 * The server screens' lazy view lookups by index: PromocodesActivity's hint (0), result (1), apply button (2), code
 * input (3), cancel (4) and submit (5) buttons; PromocodesControlActivity's create button (9).
 */
class ViewFactory(private val activity: Activity, private val index: Int) : () -> View? {
    override fun invoke(): View? = when (index) {
        0 -> R.id.promocode_hint
        1 -> R.id.promocode_result
        2 -> R.id.promocode_apply
        3 -> R.id.promocode_input
        4 -> R.id.promocode_cancel
        5 -> R.id.promocode_submit
        9 -> R.id.promocodes_create
        else -> View.NO_ID
    }.let { activity.findViewById(it) }
}
