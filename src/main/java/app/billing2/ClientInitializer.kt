/*
 * Supplies the objects behind BillingDataStore's two lazy properties, chosen by mode. Mode 0 opens
 * private SharedPreferences named by the store's cacheName. Any other value builds a BillingClient
 * that reports purchases to the store and accepts pending one-time purchases.
 */
package app.billing2

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams

class ClientInitializer(
    val data: BillingDataStore,
    val mode: Int
): () -> Any {
    override fun invoke(): Any {
        return when (mode) {
            0 -> data.context.getSharedPreferences(data.cacheName, Context.MODE_PRIVATE)
            else -> {
                BillingClient.newBuilder(data.context)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .setListener(data)
                    .build()
            }
        }
    }
}
