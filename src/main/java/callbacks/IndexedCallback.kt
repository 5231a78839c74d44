package callbacks

import com.calnebex.ralnovik.activities.PremiumSaleActivity

/**
 * A billing-connection listener chosen by [kind]. Kind 3: the purchases changed (or the client became ready) while
 * PremiumSaleActivity is open: it refreshes.
 */
class IndexedCallback(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        if (kind == 3) (target as PremiumSaleActivity).purchasesChanged(null)
    }
}
