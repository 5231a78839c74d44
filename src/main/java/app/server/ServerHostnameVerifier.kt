package app.server

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

/** Checks the server host name with the platform's default verifier. */
class ServerHostnameVerifier : HostnameVerifier {
    private val defaultVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    override fun verify(hostname: String, session: SSLSession): Boolean =
        defaultVerifier.verify(hostname, session)
}
