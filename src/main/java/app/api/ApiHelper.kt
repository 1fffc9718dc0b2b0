/*
 * Builds the pay call for a B2BPGRequest and posts it. The URL is the environment's base URL, the
 * PG sub path and the request's endpoint. The body wraps the payload, plus the SDK context when
 * one is given, and the checksum goes in X-VERIFY. The factory given to init is used for every
 * lookup, so init must run before startPayment.
 */
package app.api

import app.model.SdkContext
import com.valdano.intent.sdk.api.B2BPGRequest
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.ObjectFactory
import lorrelio.UpiBridge
import org.json.JSONObject
import pelravik.ApiEndpoints
import pelravik.ResponseListener
import pelravik.createNetworkService

/** The flow V1 pay call: the request's payload, signed by its checksum, posted through NetworkService.sendAsync. */
class ApiHelper : ObjectFactoryInitializationStrategy {
    lateinit var objectFactory: ObjectFactory

    fun startPayment(request: B2BPGRequest?, sdkContext: SdkContext?, listener: ResponseListener) {
        if (request == null) {
            // A null request never reaches the network; the listener gets code -1 at once.
            listener.onError("no request", -1)
            return
        }
        val url = ApiEndpoints.getBaseUrl(UpiBridge.getEnvironment(objectFactory)) +
            ApiEndpoints.getB2bPgApiSubPath(objectFactory) + request.apiEndPoint
        val body = JSONObject().put("request", request.data)
        sdkContext?.let { body.put("sdkContext", it.toJsonObject()) }
        val headers = mapOf("Content-Type" to "application/json", "X-VERIFY" to request.checksum)
        createNetworkService(objectFactory).sendAsync(url, headers, body.toString(), listener)
    }

    override fun init(objectFactory: ObjectFactory, initializationBundle: ObjectFactory.InitializationBundle?) {
        this.objectFactory = objectFactory
    }

    /**
     * Cached, so after the first get the factory hands out this same helper.
     */
    override fun isCachingAllowed(): Boolean = true
}
