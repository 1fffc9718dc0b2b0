/*
 * Delegates each hostname check to the HttpsURLConnection default verifier, so the result is the
 * platform's match of the host against the certificate.
 */
package pelravik

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

/** OkHttpNetworkService's hostname verifier: the platform's own check. */
class DefaultHostnameVerifier : HostnameVerifier {
    override fun verify(hostname: String?, session: SSLSession?): Boolean =
        HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
}
