package app.billing2

import callbacks.ViewCallbackHolder
import actions.BoundAction
import collections.ListUtils
import app.pack.LazyValue

class SubscriptionOffer(
    val product: SubscriptionProduct,
    val offerId: String,
    offerToken: String
) {
    val offerDetails by LazyValue(1, BoundAction(9, product, this))
    val pricingList by LazyValue(0, ViewCallbackHolder(this, 17))

    val price: String
        get() {
            val value = pricingList
            if (value != null) {
                val first = ListUtils.firstOrNull(value) as PricingPhaseInfo?
                if (first != null) {
                    return first.formattedPrice.value as String
                }
            }
            return "???"
        }

    override fun toString(): String = product.productId
}
