package unnamed

import android.widget.TextView
import app.billing.AppPrefs
import app.billing.PackCatalog
import app.pack.AdStatus
import com.calnebex.ralnovik.R
import com.calnebex.server.activities.PromocodesActivity

/**
 * Shows the server's answer to a promo code in PromocodesActivity. With [apply], a valid code also unlocks its packs
 * the way a reward does (recorded in AppPrefs; PAID -> BOUGHT, AD -> FREE) and joins the session's applied codes
 * (appState.store, listed by PromocodesControlActivity).
 */
class ApplyCallback(@JvmField val activity: PromocodesActivity, private val apply: Boolean) {
    fun onResult(answer: PromocodeResponse?, error: String?) {
        val text = when {
            answer == null -> activity.getString(R.string.promocode_error, error)
            !answer.valid -> activity.getString(R.string.promocode_invalid, answer.promocode)
            else -> {
                if (apply) grant(answer)
                activity.getString(if (apply) R.string.promocode_applied else R.string.promocode_valid,
                    answer.promocode, describe(answer))
            }
        }
        (activity.visibleView.value as TextView?)?.text = text
        activity.applyPromocode(0, true)
    }

    private fun grant(answer: PromocodeResponse) {
        for (name in answer.packs.orEmpty()) {
            val pack = PackCatalog.findPack(name)
            if (pack.name != name) continue
            AppPrefs.postEvent(activity, name)
            when (pack.paidState.value) {
                AdStatus.PAID -> pack.paidState.value = AdStatus.BOUGHT
                AdStatus.AD -> pack.paidState.value = AdStatus.FREE
                else -> {}
            }
        }
        val store = activity.appState.store
        store.value = store.value + answer
    }

    companion object {
        /** The packs a code unlocks, and "premium" when it gives premium. */
        fun describe(answer: PromocodeResponse): String =
            (answer.packs.orEmpty() + listOfNotNull("premium".takeIf { answer.premium })).joinToString(", ")
    }
}
