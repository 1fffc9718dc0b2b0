/*
 * Declares the contract for sending network requests to a URL, either through a callback listener
 * or as suspending calls that return a NetworkResponseV2, with the suspending forms marked for
 * worker threads.
 */
package pelravik

import androidx.annotation.WorkerThread

interface NetworkService {
    fun sendAsync(
        url: String,
        requestHeaders: Map<String, String?>,
        requestPayload: String,
        responseListener: ResponseListener
    )

    @WorkerThread
    suspend fun send(
        url: String,
        requestHeaders: Map<String, String?>,
        requestPayload: String?,
        isCachingAllowed: Boolean
    ): NetworkResponseV2

    @WorkerThread
    suspend fun sendPost(
            url: String,
            requestHeaders: Map<String, String?>,
            requestPayload: String,
            isCachingAllowed: Boolean
    ): NetworkResponseV2
}
