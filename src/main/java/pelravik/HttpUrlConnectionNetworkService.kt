/*
 * Implements NetworkService with one shared HttpClient. sendAsync hands the call to RequestTask,
 * while send and sendPost run HttpClient requests on the calling thread, as GET and POST
 * respectively. The factory caches it, so one instance serves all its callers.
 */
package pelravik

import android.os.Looper
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.ObjectFactory

/** The release builds' NetworkService, on HttpURLConnection: RequestTask for sendAsync, HttpClient for the rest. */
internal class HttpUrlConnectionNetworkService : ObjectFactoryInitializationStrategy, NetworkService {

    private val httpClient = HttpClient()

    override fun init(objectFactory: ObjectFactory, initializationBundle: ObjectFactory.InitializationBundle?) {}

    override fun isCachingAllowed(): Boolean = true

    @Suppress("DEPRECATION")
    override fun sendAsync(
        url: String,
        requestHeaders: Map<String, String?>,
        requestPayload: String,
        responseListener: ResponseListener
    ) {
        // Null header values become empty strings before the task is built.
        RequestTask(httpClient, url, requestHeaders.mapValues { it.value ?: "" }, requestPayload, responseListener).execute()
    }

    /**
     * Issues a GET: request is called with no body, whatever payload is passed.
     */
    override suspend fun send(
        url: String,
        requestHeaders: Map<String, String?>,
        requestPayload: String?,
        isCachingAllowed: Boolean
    ): NetworkResponseV2 = request(url, requestHeaders, null)

    override suspend fun sendPost(
        url: String,
        requestHeaders: Map<String, String?>,
        requestPayload: String,
        isCachingAllowed: Boolean
    ): NetworkResponseV2 = request(url, requestHeaders, requestPayload)

    private fun request(url: String, requestHeaders: Map<String, String?>, body: String?): NetworkResponseV2 {
        // These calls block until a reply or timeout, so calling them from the main thread throws
        // instead.
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            throw Exception("don't make network call on main thread")
        }
        // Keep-alive is on and no retry is made; the client's requester is passed along, so a
        // replaced one also serves these calls.
        return HttpClient.build(url, true, false, requestHeaders, body, httpClient.httpRequester).makeRequest()
    }
}
