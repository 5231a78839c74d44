package app.pack

import app.billing2.BillingProduct

/**
 * The Play one-time product of a paid pack (product id = pack name). Once bought, the pack
 * becomes BOUGHT.
 */
class PackProduct(val pack: Pack2, productId: String) : BillingProduct(productId, "inapp", null) {

    override fun setPurchased(purchased: Boolean) {
        super.setPurchased(purchased)
        if (purchased) pack.paidState.value = AdStatus.BOUGHT
    }
}
