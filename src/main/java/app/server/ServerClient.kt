/*
 * Builds the OkHttp client that the server API runs on: 45-second connect and read timeouts,
 * HTTP/2 with HTTP/1.1 fallback, a TLS socket factory checked by ServerTrustManager,
 * ServerHostnameVerifier, and a ServerResponseListener that is handed this instance. It also holds
 * the state that listener writes: the addresses connected to, the last server Date with its local
 * arrival time in private preferences, and the ChangeListener told each server time. dateFormat is
 * shared across threads, so its users lock on it.
 */
package app.server

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.pack.ChangeListener
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class ServerClient(context: Context) {

    /**
     * The preferences file is opened on the first read or write, not when the client is built.
     */
    private val preferences: Lazy<SharedPreferences> = lazy {
        context.getSharedPreferences("server_client", Context.MODE_PRIVATE)
    }

    // Server Date of the last response and the local time it arrived at (ms)
    var savedLastResponseServerTime: Long
        get() = preferences.value.getLong("last_response_server_date", 0L)
        set(v) = preferences.value.edit().putLong("last_response_server_date", v).apply()
    var savedLastResponseLocalTime: Long
        get() = preferences.value.getLong("last_response_local_date", 0L)
        set(v) = preferences.value.edit().putLong("last_response_local_date", v).apply()
    val cache: ChangeListener = ChangeListener()
    /** The addresses the server has been reached at (ServerResponseListener.connectStart; NetworkActivity lists them). */
    val ips: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())
    /**
     * Parses the Date header up to the seconds; parse ignores the trailing GMT text, so the GMT
     * zone set here gives the right instant.
     */
    val dateFormat: SimpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    // The system property ralnovik.server (e.g. http://127.0.0.1:8080/) points the app at another server
    val baseUrl: String = System.getProperty("ralnovik.server")?.let { if (it.endsWith("/")) it else "$it/" }
        ?: "https://server.example/api_v2/packs/"
    val dns: Dns = Dns.SYSTEM
    val httpClient: OkHttpClient

    init {
        val trustManager = ServerTrustManager()
        // If the TLS context cannot be set up, the error is printed and the builder keeps OkHttp's
        // default socket factory.
        val sslSocketFactory: SSLSocketFactory? = try {
            val sc = SSLContext.getInstance("SSL")
            sc.init(null, arrayOf(trustManager as TrustManager), SecureRandom())
            sc.socketFactory
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        val builder = OkHttpClient.Builder()
            .connectTimeout(45L, TimeUnit.SECONDS)
            .readTimeout(45L, TimeUnit.SECONDS)
            .dns(dns)

        val http11 = Protocol.HTTP_1_1
        val protocols = mutableListOf<Protocol?>(Protocol.HTTP_2, http11)
        val priorKnowledge = Protocol.H2_PRIOR_KNOWLEDGE
        // With the fixed list HTTP_2, HTTP_1_1, none of these checks throws and removing SPDY_3
        // changes nothing.
        if (!protocols.contains(priorKnowledge) && !protocols.contains(http11)) {
            throw IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: $protocols")
        }
        if (protocols.contains(priorKnowledge) && protocols.size > 1) {
            throw IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: $protocols")
        }
        if (protocols.contains(Protocol.HTTP_1_0)) {
            throw IllegalArgumentException("protocols must not contain http/1.0: $protocols")
        }
        if (protocols.contains(null)) {
            throw IllegalArgumentException("protocols must not contain null")
        }
        protocols.remove(Protocol.SPDY_3)
        builder.protocols(protocols.filterNotNull())

        // The listener gets this instance so it can store addresses and server time into it.
        builder.eventListener(ServerResponseListener(context, this))

        if (sslSocketFactory != null) {
            // OkHttp is given the same trust manager the socket factory was built with.
            builder.sslSocketFactory(sslSocketFactory, trustManager as X509TrustManager)
        } else {
            Log.e("Server Trust", "sslSocketFactory is null")
        }

        val hostnameVerifier = ServerHostnameVerifier()
        builder.hostnameVerifier(hostnameVerifier)
        httpClient = builder.build()
    }
}
