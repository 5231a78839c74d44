package com.calnebex.ralnovik.ext

import app.pack.AdStatus
import com.android.billingclient.api.ProductDetails

/**
 * The billing product of one pack (one-time purchase, product id = pack name). The billing
 * holder queries it and reports back through onProductDetails/onPurchased.
 */
class MidiFile(val pack: Pack, val productId: String) {
    val productType = "inapp"

    fun onProductDetails(details: ProductDetails) {
        pack.billing().productState.details = details
    }

    fun onPurchased() {
        pack.paidState.value = AdStatus.BOUGHT
    }
}
