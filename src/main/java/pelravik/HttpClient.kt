/*
 * Runs one blocking HTTP exchange per Request. build wraps the arguments, and makeRequest opens
 * the connection through the given requester. It then writes the body as a POST or sends a GET,
 * and reads the reply into a NetworkResponseV2. The requester can be replaced to supply other
 * connections. IOExceptions become code -1 responses, while other exceptions propagate.
 */
package pelravik

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Plain HttpURLConnection calls for HttpUrlConnectionNetworkService: GET without a body, POST with one. */
internal class HttpClient(
    val httpRequester: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }
) {

    class Request(
        private val url: String,
        private val keepAlive: Boolean,
        @Suppress("UNUSED_PARAMETER") allowRetry: Boolean, // every caller passes false: no retry is made
        private val headers: Map<String, String?>,
        private val body: String?,
        private val httpRequester: (URL) -> HttpURLConnection
    ) {
        /**
         * Only IOException is caught; MalformedURLException is one, so a bad URL also ends as -1.
         */
        fun makeRequest(): NetworkResponseV2 = try {
            send()
        } catch (e: IOException) {
            NetworkResponseV2(-1, e.message ?: e.toString(), false)
        }

        private fun send(): NetworkResponseV2 {
            val connection = httpRequester(URL(url))
            try {
                // Both timeouts are 15 s; a timeout raises a SocketTimeoutException, which
                // makeRequest reports as -1.
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.useCaches = false
                connection.setRequestProperty("Connection", if (keepAlive) "keep-alive" else "close")
                // A null header value is sent as an empty string.
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value ?: "") }
                // Any non-null body, even an empty one, makes the request a POST.
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                } else {
                    connection.requestMethod = "GET"
                }
                val code = connection.responseCode
                // Non-2xx replies carry their body on errorStream, which can be null; in that case
                // the status message or an empty string is used.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: connection.responseMessage ?: ""
                // Example: a 404 whose body reads "x" gives NetworkResponseV2(404, "x", false).
                return NetworkResponseV2(code, text, code in 200..299)
            } finally {
                // disconnect runs on every path, including thrown exceptions, so the connection is
                // released.
                connection.disconnect()
            }
        }
    }

    companion object {
        private const val TIMEOUT_MS = 15000

        fun build(
            url: String,
            keepAlive: Boolean,
            allowRetry: Boolean,
            headers: Map<String, String?>,
            body: String?,
            httpRequester: (URL) -> HttpURLConnection
        ) = Request(url, keepAlive, allowRetry, headers, body, httpRequester)
    }
}
