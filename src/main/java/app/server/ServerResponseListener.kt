package app.server

import M7.S_2
import M7.f_2
import M7.q_2
import android.content.Context
import android.content.Intent
import app.pack.SecurityConfig
import com.calnebex.core.CalnebexActivity
import com.calnebex.core.activities.ModActivity
import com.calnebex.core.ext.ConfigExt
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy

class ServerResponseListener(val context: Context, val client: ServerClient): q_2() {

    override fun b(call: f_2, connection: Q7.q_2) {
    }

    override fun a(call: f_2, inetSocketAddress: InetSocketAddress, proxy: Proxy, ioe: IOException) {
    }

    override fun c(call: f_2, response: S_2) {
        // Remember the server time together with the local time it was received at
        response.g.a("Date")?.let { dateStr ->
            client.dateFormat.parse(dateStr)?.let {
                client.serverTimePref.k(ServerClient.delegatedProperties[0], it.time)
                // Index 0 is the server-time property and index 1 the local-time one.
                client.localTimePref.k(ServerClient.delegatedProperties[1], System.currentTimeMillis())
                client.cache.run()
            }
        }
        when(response.e) {
            // The configured message is shown only when one is set.
            401 -> {
                val config = ConfigExt.config
                (ConfigExt.unauthorizedMessage.getValue(config, SecurityConfig.delegatedProperties[4]) as String?)?.let {
                    n2.b_2.q(context, it)
                }
            }
            406 -> {
                val config = ConfigExt.config
                (ConfigExt.notAcceptableMessage.getValue(config, SecurityConfig.delegatedProperties[5]) as String?)?.let {
                    n2.b_2.q(context, it)
                }
                // ModActivity opens only when an activity is current; otherwise only the message
                // appears.
                CalnebexActivity.currentActivity?.let {
                    it.startActivity(Intent(it, ModActivity::class.java))
                }
            }
            else -> {}
        }
    }
}
