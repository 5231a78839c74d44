/*
 * Extends a billing product with a purchase time, a last verification time and an auto-renew flag,
 * stored beside the purchased key under productId-prefixed keys. A purchase fills the three fields
 * and saves them through setPurchased. Clearing the purchase nulls them first, so save removes
 * their keys. On restore, a stored purchase counts only if the last verification is recent.
 */
package app.billing2

import actions.EmptyAction
import android.content.SharedPreferences
import android.text.format.DateUtils
import android.util.Log
import com.android.billingclient.api.Purchase
import java.util.Date

class SubscriptionProduct(
    productId: String,
    productType: String,
    prefs: SharedPreferences?
) : BillingProduct(productId, productType, prefs) {
    var purchaseTime: Long? = null
    var latestVerifyTime: Long? = null
    var autoRenewing: Boolean? = null

    override fun onPurchased(purchase: Purchase) { 
        purchaseTime = purchase.purchaseTime
        // Each reported purchase restarts the three-day window that restore checks.
        latestVerifyTime = System.currentTimeMillis()
        autoRenewing = purchase.isAutoRenewing
        setPurchased(true)
        purchase.purchaseToken
    }

    override fun setPurchased(purchased: Boolean) {
        // The fields are cleared before super runs because super ends in save, which must see null
        // to remove the keys.
        if (!purchased) {
            purchaseTime = null
            latestVerifyTime = null
            autoRenewing = null
        }
        super.setPurchased(purchased) 
    }

    /**
     * Does not call super.restore, so the stored purchased key alone never marks this product
     * purchased.
     */
    override fun restore(prefs: SharedPreferences) {
        // Only null fields are filled, so values already set by a purchase before restore are
        // kept.
        if(autoRenewing == null && prefs.contains("${productId}_isAutoRenewing")) {
            autoRenewing = prefs.getBoolean("${productId}_isAutoRenewing", true)
        }
        if(latestVerifyTime == null && prefs.contains("${productId}_latestVerifyTime")) {
            val value = prefs.getLong("${productId}_latestVerifyTime", 0)
            if (value > 0) latestVerifyTime = value
        }
        if(purchaseTime == null && prefs.contains("${productId}_purchaseTime")) {
            val value = prefs.getLong("${productId}_purchaseTime", 0)
            if (value > 0) purchaseTime = value
        }
        
        // A stored purchase counts for three days after the last verification
        val entry = latestVerifyTime
        // Verified at T and now at T + 2 days: T + 3 days is later than now, so purchased becomes
        // true. At T + 4 days, or with no verify time, purchased is left unchanged.
        if (entry != null && (entry + 3 * DateUtils.DAY_IN_MILLIS) > System.currentTimeMillis() &&
            prefs.getBoolean("${productId}_purchase", false)) {
            purchased.value = true 
        }
        
        // diff is the number of seconds left in the window, negative once it has passed.
        Log.d("SubscriptionProduct",
            "$productId load purchase:\n" +
            "\tisAutoRenewing: $autoRenewing,\n" +
            "\tpurchaseTime: ${purchaseTime?.let { Date(it).toString() }},\n" +
            "\tlatestVerifyTime: ${latestVerifyTime?.let { Date(it).toString() }},\n" +
            "\t  wantVerifyTime: ${latestVerifyTime?.let { Date(it + 3 * DateUtils.DAY_IN_MILLIS).toString() }},\n" +
            "\t            diff: ${latestVerifyTime?.let { (it + 3 * DateUtils.DAY_IN_MILLIS - System.currentTimeMillis()) / DateUtils.SECOND_IN_MILLIS }}")
    }

    override fun save(prefs: SharedPreferences) {
        // super.save commits the purchased key through its own editor before these three keys are
        // written.
        super.save(prefs)
        prefs.edit().apply {
            val autoRenewingValue = autoRenewing
            if (autoRenewingValue != null) putBoolean("${productId}_isAutoRenewing", autoRenewingValue)
            else remove("${productId}_isAutoRenewing")

            val purchaseTimeValue = purchaseTime
            if (purchaseTimeValue != null) putLong("${productId}_purchaseTime", purchaseTimeValue)
            else remove("${productId}_purchaseTime")

            val verifyTimeValue = latestVerifyTime
            if (verifyTimeValue != null) putLong("${productId}_latestVerifyTime", verifyTimeValue)
            else remove("${productId}_latestVerifyTime")
        }.apply()

        Log.d("SubscriptionProduct", 
            "$productId save purchase:\n" +
            "\t  isAutoRenewing: $autoRenewing,\n" +
            "\tlatestVerifyTime: ${latestVerifyTime?.let { Date(it).toString() }},\n" +
            "\t    purchaseTime: ${purchaseTime?.let { Date(it).toString() }}")
    }
    companion object {
        /**
         * Shared by all instances; PricingValueSupplier picks one by whether a price is whole.
         */
        val integerPriceFormat = lazy(EmptyAction<java.text.NumberFormat>(25))
        val decimalPriceFormat = lazy(EmptyAction<java.text.NumberFormat>(26))
    }
}
