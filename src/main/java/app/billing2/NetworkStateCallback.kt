/*
 * Tracks whether a cellular or Wi-Fi network is up, starting from DeviceUtils' answer and
 * registering itself with ConnectivityManager during construction. When a network appears, it asks
 * the store to connect.
 */
package app.billing2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import device.DeviceUtils

class NetworkStateCallback(val data: BillingDataStore, context: Context) : ConnectivityManager.NetworkCallback() {
    
    var connected: Boolean
    
    init {
        
        connected = DeviceUtils.isNetworkAvailable(context)
        
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerNetworkCallback(NetworkRequest.Builder().apply {
                addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            }.build(), this)
    }
    
    
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        connected = true
        with(data) {
            // ready makes this wait for the store's posted init task, and a client that is already
            // ready is skipped. connect() does not look at retryCount, so a returning network can
            // reconnect even after the retries have run out.
            if (ready && !(readyState.value as Boolean)) connect()
        }
    }
    
    override fun onLost(network: Network) {
        super.onLost(network)
        connected = false
    }

    override fun onUnavailable() {
        super.onUnavailable()
        connected = false
    }
}
