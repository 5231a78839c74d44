/*
 * Computes one PricingPhaseInfo value, chosen by index. The formatter and price-text branches read
 * other lazies of the same owner, so reading one can resolve a chain of them.
 */
package app.billing2

import app.work.DayPeriod
import app.work.PeriodValue
import java.text.NumberFormat
import java.util.Currency

class PricingValueSupplier(
    val owner: PricingPhaseInfo,
    val index: Int
) : () -> Any? {
    override fun invoke(): Any? = when (index) {
        0 -> {
            val value = owner.pricingPhase.billingPeriod
            // Parses an ISO 8601 period such as "P3M": the digits between P and the unit letter
            // give v = 3, and 'M' gives PeriodValue(3, 0). Short strings, a missing P or an
            // unknown unit give null, and a non-integer middle makes toInt throw.
            if (value.length > 2 && value[0] == 'P') {
                when (val v = value.subSequence(1, value.length - 1).toString().toInt()) {
                    else -> when (value[value.length - 1]) {
                        'D' -> DayPeriod(v)
                        'M' -> PeriodValue(v, 0)
                        'W' -> PeriodValue(v, 1)
                        'Y' -> PeriodValue(v, 2)
                        else -> null
                    }
                }
            } else null
        }
        1 -> owner.pricingPhase.priceAmountMicros / 1_000_000f
        2 -> Currency.getInstance(owner.pricingPhase.priceCurrencyCode)
        3 -> (NumberFormat.getCurrencyInstance() as NumberFormat).apply {
            currency = owner.currency.value as Currency
        }
        4 -> (owner.currencyFormat.value as NumberFormat).format(owner.getPriceAmount())
        else -> {
            // Whole amounts such as 5.0 use the integer format, and others such as 4.99 use the
            // decimal one.
            val value = owner.getPriceAmount()
            ((if (value % 1f == 0f) SubscriptionProduct.integerPriceFormat else SubscriptionProduct.decimalPriceFormat)
                .value as NumberFormat).format(value)
        }
    }
}
