/*
 * Exposes one billing pricing phase's period, price, currency and price texts, each computed on
 * first read by a PricingValueSupplier chosen by index 0 to 5.
 */
package app.billing2

import app.pack.LazyValue
import com.android.billingclient.api.ProductDetails

class PricingPhaseInfo(val pricingPhase: ProductDetails.PricingPhase) {
    val period by LazyValue(0, PricingValueSupplier(this, 0))
    @JvmField val priceAmount = lazy(PricingValueSupplier(this, 1))
    val currency = lazy(PricingValueSupplier(this, 2))
    val currencyFormat = lazy(PricingValueSupplier(this, 3))
    val formattedPrice = lazy(PricingValueSupplier(this, 4))
    val regularPriceText = lazy(PricingValueSupplier(this, 5))
    fun getPriceAmount(): Float {
        return (priceAmount.value as Number).toFloat()
    }
}
