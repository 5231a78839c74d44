package model

import android.content.Context
import app.billing.PackCatalog
import app.billing2.BillingDataStore
import app.pack.ChangeListener
import app.pack.PackProduct
import app.billing2.SubscriptionOffer
import app.billing2.SubscriptionProduct
import app.pack.AdStatus
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.BillingClient.ProductType
import com.calnebex.ralnovik.RalnoVik

/**
 * The app's Google Play billing: the premium subscription (three plans and an intro offer) and
 * the one-time purchases of the paid packs. Premium is on only while the store, or the cached
 * purchase within its offline grace (SubscriptionProduct), reports the subscription bought.
 */
class BillingManager(context: Context) : BillingDataStore(context) {
    val premium = SubscriptionProduct(PREMIUM_ID, ProductType.SUBS, preferences)

    /** The yearly plan with its free trial (offerDetails is null when the user cannot get it). */
    val offerPlan = SubscriptionOffer(premium, "yearly-trial", "")
    val primaryPlan = SubscriptionOffer(premium, "yearly", "")
    val secondaryPlan = SubscriptionOffer(premium, "monthly", "")
    val tertiaryPlan = SubscriptionOffer(premium, "weekly", "")

    /** The products of the paid built-in packs (each pack's billing().purchase). */
    val packProducts: List<PackProduct> = (PackCatalog.packs + PackCatalog.extraPacks)
        .filter { it.paidState.value == AdStatus.PAID || it.paidState.value == AdStatus.BOUGHT }
        .map { it.billing().purchase }

    /** The client once it is connected and ready; listeners run on ready and on every purchase change. */
    inner class Connection {
        val client: BillingClient? get() = if (readyState.value) billingClient else null
        val listeners = ChangeListener()

        fun notifyListeners() {
            listeners.run()
        }
    }

    val connection = Connection()

    init {
        premium.restore(preferences)
        // Pack purchases are cached in the same prefs as the subscription.
        packProducts.forEach {
            it.prefs = preferences
            it.restore(preferences)
            // restore() only sets the flag; setPurchased also marks the pack BOUGHT.
            if (it.purchased.value) it.setPurchased(true)
        }
        readyState.listeners.add { ready: Boolean -> if (ready) connection.notifyListeners() }
        premium.purchased.listeners.add { _: Boolean -> connection.notifyListeners() }
        // The plans' prices arrive after the connection is ready: screens waiting on it refresh then too.
        premium.productDetails.listeners.add { _: ProductDetails? -> connection.notifyListeners() }
        addAll(listOf<Any?>(premium) + packProducts)
    }

    fun isPremium(): Boolean = premium.purchased.value

    companion object {
        const val PREMIUM_ID = "premium"

        /** Store id of a pack's one-time product: the name lower-cased, other than a-z and 0-9 -> '_' ("Sun Road" -> "sun_road"). */
        @JvmStatic
        fun packProductId(packName: String): String = packName.lowercase().replace(Regex("[^a-z0-9]"), "_")

        private val lazyInstance = lazy { BillingManager(RalnoVik.appContext) }

        @JvmStatic
        val instance: BillingManager by lazyInstance

        /** True once the manager exists (it collects the catalogue's paid packs when it is made). */
        @JvmStatic
        fun isCreated(): Boolean = lazyInstance.isInitialized()
    }
}
