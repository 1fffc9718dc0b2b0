/*
 * Runs one blocking HTTP request on an AsyncTask background thread, built through HttpClient.build
 * with the shared requester, and reports the result to the optional listener on the main thread,
 * splitting success from error by the response's success flag.
 */
package pelravik

import android.os.AsyncTask

internal class RequestTask(
    private val httpClient: HttpClient,
    private val url: String,
    private val headers: Map<String, String>,
    private val body: String,
    private val listener: ResponseListener?
) : AsyncTask<Void, Void, NetworkResponseV2>() {

    private val keepAlive = true;
    private val allowRetry = false;

    override fun doInBackground(vararg params: Void?): NetworkResponseV2 {
        return HttpClient
            .build(url, keepAlive, allowRetry,  headers, body, httpClient.httpRequester)
            .makeRequest()
    }

    override fun onPostExecute(networkResponse: NetworkResponseV2) {
        // Copied to a local so the null check smart-casts it.
        val listener = this@RequestTask.listener
        if (listener != null) {
            if (networkResponse.isSuccess){
                listener.onSuccess(networkResponse.responseBody)
            } else {
                listener.onError(networkResponse.responseBody, networkResponse.responseCode)
            }
        }
    }
}
