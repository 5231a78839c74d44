/*
 * Connectivity callback for the menu screen that tracks available cellular or Wi-Fi networks and
 * mirrors whether any exist in an observable flag. When a network appears and the device reports
 * itself online, a restore coroutine is launched on the IO dispatcher and a menu runnable is
 * posted to the UI thread.
 */
package app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.widget.Toast
import androidx.datastore.preferences.protobuf.w0_2
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MenuActivity
import device.DeviceUtils
import kotlinx.coroutines.Dispatchers
import state.ObservableValue

class NetworkMonitor(val activity: MenuActivity) :
    ConnectivityManager.NetworkCallback() {

    val connectivityManager: ConnectivityManager =
        activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val networkRequest: NetworkRequest = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build()

    /**
     * Networks are tracked one by one so that losing one while another is still up leaves the flag
     * true.
     */
    val networks = mutableSetOf<Network>()

    val connectedState = ObservableValue(false)

    /**
     * This can fire once for each network, so connectedState may be set to true several times; the
     * set ignores a network it already holds.
     */
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        networks.add(network)
        connectedState.set(true)
        if (DeviceUtils.isOnline(activity)) {
            w0_2.v(activity, Dispatchers.IO, NetworkRestoredCoroutine(activity))
            activity.runOnUiThread(MenuRunnable(activity, 2))
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        networks.remove(network)

        // Only when the last tracked network is gone is the state cleared.
        if (networks.isEmpty()) {
            connectedState.set(false)
        }

        // The toast appears on every loss, even when other networks remain.
        Toast.makeText(activity, activity.getText(R.string.no_internet), Toast.LENGTH_SHORT).show()
    }
}
