/*
 * Trust manager for the client's TLS: server chains go to the platform's default checks and
 * issuers come from it, while client chains are accepted without a check.
 */
package app.server

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class ServerTrustManager : X509TrustManager {
    // Server certificates are checked against the platform's default trust store
    private val defaultManager: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(null as KeyStore?)
            // Takes the first X509 manager from the default factory; first() throws if there is
            // none.
            trustManagers.filterIsInstance<X509TrustManager>().first()
        }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
        defaultManager.checkServerTrusted(chain, authType)
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return defaultManager.acceptedIssuers
    }
}
