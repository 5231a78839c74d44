/*
 * Reacts to BillingClient connection events for a BillingDataStore. A successful setup queries
 * owned subscription and in-app purchases, publishes readiness and resets the retry counter. A
 * failed setup is treated as a disconnect, which clears both state flags and reconnects a limited
 * number of times.
 */
package app.billing2

import android.util.Log
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchasesParams

class BillingSetupListener(val data: BillingDataStore): BillingClientStateListener {
    override fun onBillingServiceDisconnected() {
        Log.w("BillingData", "Client is disconnected")
        with(data) {
            readyState.update(false)
            connectingState.update(false)
            // The counter is pre-incremented, so starting from zero the first and second failures
            // each reconnect and the third stops. connect() still checks the network itself.
            if (++retryCount < 3) {
                Log.d("BillingData", "Reconnecting to the service")
                connect()
            }
            else Log.w("BillingData", "Exceeded the maximum number of connection attempts")
        }
    }
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        with(data) {
            Log.d("BillingData", "Client setup is finished | debug: ${debugMessage.ifEmpty { "OK" }}")
            if (responseCode == BillingResponseCode.OK) {
                // Both queries report back to the store's onQueryPurchasesResponse.
                arrayOf("subs", "inapp").forEach { productType ->
                    billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(productType)
                            .build(),
                        this
                    )
                }
                Log.d("BillingData", "Client is ready ${billingClient.isReady()}")
                // readyState follows the client's own isReady instead of being forced to true.
                readyState.update(billingClient.isReady)
                connectingState.update(false)
                // A good connection allows three new reconnect attempts.
                retryCount = 0
            }
            else {
                onBillingServiceDisconnected()
            }
        }
    }
}
