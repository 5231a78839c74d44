package app.core2

import com.calnebex.core.CalnebexActivity

/** Size conversion for the tutorial highlight (the app's one conversion is CalnebexActivity.dpToPx). */
object AppUtils {
    /** NetworkActivity's country code (SIM network, else locale), looked up once. */
    @JvmField
    var countryCode: String? = null

    @JvmStatic
    fun dpToPx(dp: Float): Float = CalnebexActivity.dpToPx(dp)
}
