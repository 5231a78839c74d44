/*
 * Launches the Play purchase screen for one BillingProduct, using the details the store fetched
 * earlier and an optional offer token.
 */
package app.billing2

import android.app.Activity
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import helpers.CoroutineHelper

class PurchaseFlow(
    val activity: Activity,
    val product: BillingProduct,
    val store: BillingDataStore?
) {
    /**
     * Optional. If set before launchPurchaseFlow, it is added to the product's params.
     */
    var offerToken: String? = null
    
    /**
     * Returns null when there is no store or the product's details have not arrived yet. Otherwise
     * it returns the response code of launchBillingFlow, and the purchase result itself arrives
     * later through the store's onPurchasesUpdated.
     */
    fun launchPurchaseFlow(): Int? {
        val offer: String? = offerToken
        val flowParams: BillingFlowParams
        val activity: Activity = this.activity
        val product: BillingProduct = this.product
        val store = this.store
        
        if (store == null) return null
        
        val productDetails = product.productDetails.value as ProductDetails? ?: return null
        
        BillingFlowParams.ProductDetailsParams
            .newBuilder()
            .setProductDetails(productDetails)
            .apply { if (offer != null) setOfferToken(offer) }
            .build()
            .let {
                flowParams = BillingFlowParams
                    .newBuilder()
                    .setProductDetailsParamsList(CoroutineHelper.wrapInList(it))
                    .build()
            }
        return store.billingClient
            .launchBillingFlow(activity, flowParams)
            .responseCode
    }
}
