package pelravik

import android.os.AsyncTask

internal class RequestTask(
    private val clientFactory: HttpClient,
    private val url: String,
    private val headers: Map<String, String>,
    private val body: String,
    private val listener: ResponseListener?
) : AsyncTask<Void, Void, NetworkResponse>() {

    private val keepAlive = true;
    private val allowRetry = false;

    /**
     * Runs on a background thread with keep-alive on and retries off; the request blocks until a
     * response arrives.
     */
    override fun doInBackground(vararg params: Void?): NetworkResponse {
        return HttpClient
            .build(url, keepAlive, allowRetry,  headers, body, clientFactory.httpRequester)
            .makeRequest()
    }

    override fun onPostExecute(networkResponse: NetworkResponse) {
        val listener = this@RequestTask.listener
        // Without a listener the response is dropped.
        if (listener != null) {
            if (networkResponse.isSuccess){
                listener.onSuccess(networkResponse.initialServiceResponse)
            } else {
                listener.onError(networkResponse.initialServiceResponse, networkResponse.statusCode)
            }
        }
    }
}
