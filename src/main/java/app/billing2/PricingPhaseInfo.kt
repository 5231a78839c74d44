package app.billing2

import app.pack.LazyValue
import com.android.billingclient.api.ProductDetails
import lazyinit.LazyFactory

class PricingPhaseInfo(val pricingPhase: ProductDetails.PricingPhase) {
    val period by LazyValue(0, PricingValueSupplier(this, 0))
    @JvmField val priceAmount = LazyFactory.create(PricingValueSupplier(this, 1))
    val currency = LazyFactory.create(PricingValueSupplier(this, 2))
    val currencyFormat = LazyFactory.create(PricingValueSupplier(this, 3))
    val formattedPrice = LazyFactory.create(PricingValueSupplier(this, 4))
    val regularPriceText = LazyFactory.create(PricingValueSupplier(this, 5))
    fun getPriceAmount(): Float {
        return (priceAmount.value as Number).toFloat()
    }
}
