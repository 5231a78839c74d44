/*
 * Watches calls made by the server client: it records every address a connection is started to
 * and, when response headers arrive, stores the server Date with the local receive time and passes
 * it to the ChangeListener. A 401 shows the sign_is_empty message from SecurityConfig; a 406 shows
 * sign_not_correct and opens ModActivity from the active CalnebexActivity. Messages are toasted on
 * the main thread.
 */
package app.server

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.pack.SecurityConfig
import com.calnebex.core.CalnebexActivity
import com.calnebex.core.activities.ModActivity
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Protocol
import okhttp3.Response
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy

class ServerResponseListener(val context: Context, val client: ServerClient): EventListener() {

    override fun connectionAcquired(call: Call, connection: Connection) {
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        // Unresolved addresses have no InetAddress and are skipped; the set drops repeats.
        inetSocketAddress.address?.hostAddress?.let { client.ips.add(it) }
    }

    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        // Remember the server time together with the local time it was received at
        response.header("Date")?.let { dateStr ->
            synchronized(client.dateFormat) { client.dateFormat.parse(dateStr) }?.let { // one shared format, many OkHttp threads
                client.savedLastResponseServerTime = it.time
                client.savedLastResponseLocalTime = System.currentTimeMillis()
                client.cache.notify(it.time)
            }
        }
        // The status code is checked whether or not a Date header was present.
        when(response.code) {
            401 -> {
                SecurityConfig.sign_is_empty?.let {
                    showMessage(it)
                }
            }
            406 -> {
                SecurityConfig.sign_not_correct?.let {
                    showMessage(it)
                }
                // With no active CalnebexActivity the message still shows but no screen is opened.
                CalnebexActivity.activeInstance?.let {
                    it.startActivity(Intent(it, ModActivity::class.java))
                }
            }
            else -> {}
        }
    }

    // Called on an OkHttp thread; the toast is shown on the main thread
    private fun showMessage(text: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
    }
}
