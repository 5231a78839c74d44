package app.core2

import com.calnebex.core.CalnebexActivity

/** Size conversion for the tutorial highlight (the app's one conversion is CalnebexActivity.dpToPx). */
object AppUtils {
    @JvmStatic
    fun dpToPx(dp: Float): Float = CalnebexActivity.dpToPx(dp)
}
