/*
 * Looks up one offer of a subscription product in the product's loaded details and shows the
 * formatted price of its first pricing phase.
 */
package app.billing2

import app.pack.LazyValue

class SubscriptionOffer(
    val product: SubscriptionProduct,
    val offerId: String,
    offerToken: String
) {
    val offerDetails by LazyValue(1) {
        // Base plans have no offer id: they are found by their base plan id.
        product.productDetails.value?.subscriptionOfferDetails?.firstOrNull { (it.offerId ?: it.basePlanId) == offerId }
    }
    val pricingList by LazyValue(0) { offerDetails?.pricingPhases?.pricingPhaseList?.map { PricingPhaseInfo(it) } }

    val price: String
        get() {
            val value = pricingList
            if (value != null) {
                val first = value.firstOrNull()
                if (first != null) {
                    return first.formattedPrice.value as String
                }
            }
            // Returned when details are not loaded, no offer matches or the offer has no phases.
            return "???"
        }

    /**
     * Gives the product id, not the offer id.
     */
    override fun toString(): String = product.productId
}
