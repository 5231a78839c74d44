package app.pack

import com.android.billingclient.api.ProductDetails

/**
 * Billing data of one pack: its Play product and the product details once they arrive.
 */
class PackData(val pack: Pack2, val productId: String) {
    val purchase = PackProduct(pack, productId)
    val productState = ProductState()

    init {
        // The price arriving from the store reaches productState's listeners
        purchase.productDetails.listeners.add { details: Any? -> productState.listeners.notify(details) }
    }

    inner class ProductState {
        // Told when the details change (e.g. a pack tile waiting for its price)
        val listeners = ChangeListener()

        var details: ProductDetails?
            get() = purchase.productDetails.value
            set(v) {
                purchase.productDetails.value = v
            }
    }
}
