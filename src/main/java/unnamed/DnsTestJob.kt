package unnamed

import android.app.Activity
import android.widget.TextView
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * NetworkActivity's DNS check (run on a background thread): connects to port 53 of each resolver and shows the time
 * it took or the failure, one line each. The system property ralnovik.dns (comma-separated host[:port]) checks
 * those instead of [hosts], as ralnovik.server points the app at another server.
 */
class DnsTestJob(private val hosts: Array<String>, private val activity: Activity, private val view: TextView) : Runnable {
    override fun run() {
        val targets = System.getProperty("ralnovik.dns")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: hosts.toList()
        val lines = targets.map { target ->
            val host = target.substringBefore(':')
            val port = target.substringAfter(':', "53").toIntOrNull() ?: 53
            val start = System.currentTimeMillis()
            try {
                Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
                "$target: ${System.currentTimeMillis() - start} ms"
            } catch (e: IOException) {
                "$target: failed (${e.message})"
            }
        }
        activity.runOnUiThread { view.text = lines.joinToString("\n") }
    }
}
