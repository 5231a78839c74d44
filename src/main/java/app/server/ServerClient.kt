package app.server

import I7.y_2
import M7.E_2
import M7.F_2
import M7.H_2
import V6.l_2
import V6.m_2
import V6.x_2
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.listeners.ChangeListener
import com.facebook.w_2
import q.h1
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

class ServerClient(context: Context) {

    private val preferences = n2.b_2.h(y_2(10, context, this))

    val localTimePref: h1 = h1(9, preferences.value as SharedPreferences, "last_response_local_date")
    val serverTimePref: h1 = h1(9, preferences.value as SharedPreferences, "last_response_server_date")
    val cache: ChangeListener = ChangeListener()
    /**
     * Matches the HTTP Date header without its zone suffix; Locale.US keeps English day and month
     * names on any device.
     */
    val dateFormat: SimpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    val baseUrl: String = "https://server.example/api_v2/packs/"
    val dns = w_2(2)
    val httpClient: F_2

    companion object {
        // Property references handed to the time preference delegates
        val delegatedProperties: Array<o7.o_2> = arrayOf(
            kotlin.jvm.internal.o_2(ServerClient::class.java, "savedLastResponseServerTime", "getSavedLastResponseServerTime()J"),
            kotlin.jvm.internal.o_2(ServerClient::class.java, "savedLastResponseLocalTime", "getSavedLastResponseLocalTime()J")
        )
    }

    init {
        val trustManager = ServerTrustManager()
        // On failure this is null and the builder keeps its default TLS settings.
        val sslSocketFactory: SSLSocketFactory? = try {
            val sc = SSLContext.getInstance("SSL")
            // No key managers are given, so no client certificate is offered.
            sc.init(null, arrayOf(trustManager as TrustManager), SecureRandom())
            sc.socketFactory
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        val builder = E_2()
        builder.a(45L, TimeUnit.SECONDS)
        builder.b(45L, TimeUnit.SECONDS)
        // Changing a connection setting drops the builder's cached route database
        if (dns != builder.l) {
            builder.B = null
        }
        // The route-cache reset above compares against the old resolver, so it must run before
        // this assignment.
        builder.l = dns
        builder.b = x4.c_2(0, 0, 0, 0, 8160, null, P7.d_2.l, false, false)

        val http11 = H_2.HTTP_1_1
        val protocols = l_2.l0(m_2.z(arrayOf<H_2?>(H_2.HTTP_2, http11)))
        val priorKnowledge = H_2.H2_PRIOR_KNOWLEDGE
        // With HTTP_2 and HTTP_1_1 none of these checks throws; a changed list must keep HTTP_1_1
        // or hold H2_PRIOR_KNOWLEDGE alone.
        if (!protocols.contains(priorKnowledge) && !protocols.contains(http11)) {
            throw IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: $protocols")
        }
        if (protocols.contains(priorKnowledge) && protocols.size > 1) {
            throw IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: $protocols")
        }
        if (protocols.contains(H_2.HTTP_1_0)) {
            throw IllegalArgumentException("protocols must not contain http/1.0: $protocols")
        }
        if (protocols.contains(null)) {
            throw IllegalArgumentException("protocols must not contain null")
        }
        protocols.remove(H_2.SPDY_3)
        if (protocols != builder.s) {
            builder.B = null
        }
        builder.s = Collections.unmodifiableList(protocols)

        builder.c.add(
            R7.a_2(
                x_2.h(
                    context
                ),
                2
            )
        )
        // The listener receives this ServerClient before httpClient is assigned; it uses only the
        // time preferences, cache and date format.
        builder.e = B3.a_2(ServerResponseListener(context, this), 7)

        if (sslSocketFactory != null) {
            if (sslSocketFactory != builder.p || trustManager != builder.q) {
                builder.B = null
            }
            builder.p = sslSocketFactory
            builder.v = W7.e_2.a.c(trustManager)
            builder.q = trustManager
        } else {
            Log.e("Server Trust", "sslSocketFactory is null")
        }

        val hostnameVerifier = ServerHostnameVerifier()
        if (hostnameVerifier != builder.t) {
            builder.B = null
        }
        builder.t = hostnameVerifier
        httpClient = F_2(builder)
    }
}
