package app.billing2

import com.android.billingclient.api.Purchase
import state.ObservableValue

/**
 * Something the user can buy: one billing product, or a group of them (items). purchased tells
 * whether the store (or its cached copy) reports it bought.
 */
abstract class BaseProduct {
    val purchased = ObservableValue(false)

    open val name: String get() = toString()

    /** The products this one is made of; a single product is its own only item. */
    open val items: List<BaseProduct> get() = listOf(this)

    fun billingProducts(): List<BillingProduct> = items.filterIsInstance<BillingProduct>()

    /** Joins the store: each billing product gets its details once the client is ready. */
    open fun registerWith(store: BillingDataStore) {
        billingProducts().forEach { it.tryLoad(store) }
    }

    fun attachTo(store: BillingDataStore) = registerWith(store)

    /** Queries the product's details now if the client is ready, else once it is; true when queried now. */
    abstract fun tryLoad(store: BillingDataStore): Boolean

    abstract fun bindSession(store: BillingDataStore)

    abstract fun onPurchased(purchase: Purchase)

    open fun setPurchased(purchased: Boolean) {
        this.purchased.value = purchased
    }
}
