/*
 * Bridges OkHttp's asynchronous callback to a ResponseListener: the body is read on OkHttp's
 * callback thread, the listener is then called in a main-thread coroutine, and the response is
 * closed afterwards on the IO dispatcher.
 */
package pelravik

import java.io.IOException
import logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class HttpCallback(
    val listener: ResponseListener
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val body: String? = response.body?.string()

            MainScope().launch {
                listener.onSuccess(body)
                // The response is closed off the main thread
                withContext(Dispatchers.IO) {
                    response.close();
                }
            }
        } else {
            // Uses the error body when present, otherwise the HTTP status message.
            val msg = response.body?.string() ?: response.message
            MainScope().launch {
                listener.onError(msg, response.code)
                withContext(Dispatchers.IO) {
                    response.close();
                }
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("OkHttpAPIManager", "onFailure " + e.localizedMessage)
        MainScope().launch {
            // A code of -1 marks a transport failure with no HTTP status.
            listener.onError(e.message, -1)
        }
    }
}
