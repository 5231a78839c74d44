/*
 * Loads one store product's details through the billing client once the store is ready, marks it
 * purchased when its id is among the store's purchased ids, and keeps that flag in
 * SharedPreferences. tryLoad calls queryDetails right away or from a readiness listener. The async
 * callback passes each result to onProductDetails, which calls setPurchased, which saves when
 * prefs is set. restore reads the same key that save writes.
 */
package app.billing2

import state.ObservableValue
import android.content.SharedPreferences
import android.util.Log
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * One store product. Its cached purchase is read by restore(prefs), which the owner calls once the
 * product is built (not from this constructor, where a subclass's fields are not set yet).
 */
abstract class BillingProduct(
    val productId: String,
    val productType: String,
    var prefs: SharedPreferences?
) : BaseProduct() {
    var session: BillingDataStore? = null

    val productDetails = ObservableValue<ProductDetails?>(null)
    val purchasedFlag  = ObservableValue(false)

    override fun tryLoad(store: BillingDataStore): Boolean {
        session = store
        val ready = store.readyState 
        if (ready.value) { queryDetails(store); return true }
        // The listener stays registered, so each later true event calls queryDetails again and
        // relies on its early-return guard.
        ready.listeners.add { isReady: Boolean -> if (isReady) queryDetails(store) }
        return false
    }
    override fun bindSession(store: BillingDataStore) { session = store }

    override val name: String get() = productId

    override fun onPurchased(purchase: Purchase) { 
        setPurchased(true)
        purchase.purchaseToken
    }

    override fun setPurchased(purchased: Boolean) {
        super.setPurchased(purchased)
        // With null prefs the state lives only in memory; otherwise every change is written at
        // once.
        prefs?.let(::save)
    }

    fun queryDetails(store: BillingDataStore) {
        // purchasedFlag is set before the async request, so repeated calls return here even while
        // the details are still in flight.
        if (productDetails.value != null || purchasedFlag.value) return
        Log.d("Product", "Purchase $productId init")
        purchasedFlag.value = true
        store.billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder()
                .setProductList(listOf(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build()))
                .build(),
            { _, details -> details.forEach { onProductDetails(store, it) } }
        )
    }
    fun onProductDetails(store: BillingDataStore, productDetails: ProductDetails) {
        Log.d("Product", "ProductDetails $productId is set")
        this.productDetails.value = productDetails
        
        // Look in the ids of this product type first, then in all purchased ids.
        val store2 = store.purchaseIds
        val list = when(productType) {
            "subs" -> store2.subscriptionIds
            "inapp" -> store2.inAppIds
            else -> store2
        }
        val purchaseId = list.find { it == productId } ?: store2.find { it == productId }
        
        // A product id found in neither list sets purchased to false, which also removes the
        // stored key through save.
        setPurchased(purchaseId != null)
    }


    open fun restore(prefs: SharedPreferences) {
        if(prefs.getBoolean(productId + "_purchase", false)) { 
            purchased.value = true 
        }
    }

    open fun save(prefs: SharedPreferences) {
        prefs.edit().apply {
            // The key is written only when purchased and removed otherwise, so a missing key means
            // not purchased.
            if(purchased.value) putBoolean("${productId}_purchase", true) else remove("${productId}_purchase")
        }.apply()
    }
}
