/*
 * Builds a TLS SSLContext whose single trust manager wraps the platform's default X509 trust
 * manager. It forwards every client check, server check and accepted-issuer query to that manager.
 * Key managers are passed as null, so the provider's defaults apply.
 */
package app.util

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object TrustAllSslFactory {
    fun createSslContext(): SSLContext {
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<X509TrustManager>(TrustAllManager()), SecureRandom())
        return ctx
    }

    /**
     * Because every check delegates, a chain is accepted exactly when the default manager accepts
     * it, and a rejection surfaces as the delegate's CertificateException.
     */
    private class TrustAllManager : X509TrustManager {
        private val delegate: X509TrustManager = defaultTrustManager()

        override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            delegate.checkClientTrusted(chain, authType)
        }
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            delegate.checkServerTrusted(chain, authType)
        }

        /**
         * A null KeyStore makes the factory load the platform's default trust store. The first
         * X509TrustManager is used, and first() throws if there is none.
         */
        private fun defaultTrustManager(): X509TrustManager {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(null as KeyStore?)
            return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        }
    }
}
