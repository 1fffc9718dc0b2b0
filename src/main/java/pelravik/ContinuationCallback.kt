/*
 * Adapts OkHttp's callback to a coroutine: each outcome resumes the waiting continuation once with
 * a NetworkResponseV2.
 */
package pelravik

import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Resumes OkHttpNetworkService.send with the answer; a failed connection is a failed response with code -1. */
internal class ContinuationCallback(private val continuation: Continuation<NetworkResponseV2>) : Callback {

    override fun onResponse(call: Call, response: Response) {
        // use closes the response after reading; a null body falls back to the status message.
        val body = response.use { it.body?.string() ?: it.message }
        continuation.resume(NetworkResponseV2(response.code, body, response.isSuccessful))
    }

    override fun onFailure(call: Call, e: IOException) {
        continuation.resume(NetworkResponseV2(-1, e.message ?: e.toString(), false))
    }
}
