/*
 * Sends requests through OkHttp for the NetworkService contract, after init has stored the
 * ObjectFactory that each client build reads. Every send path copies the header map into OkHttp
 * Headers, builds a fresh client with timeouts, an optional Chucker interceptor, a hostname
 * verifier and certificate pins, then builds a Request and enqueues it. sendAsync reports to a
 * listener through HttpCallback, while send and sendPost suspend until ContinuationCallback
 * resumes them and refuse to run on the main thread.
 */
package pelravik

import android.os.Looper
import android.util.Base64
import androidx.annotation.WorkerThread
import com.chuckerteam.chucker.api.ChuckerInterceptor
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.ObjectFactory
import java.util.concurrent.TimeUnit
import kotlin.coroutines.suspendCoroutine
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.CertificatePinner
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class OkHttpNetworkService : ObjectFactoryInitializationStrategy, NetworkService {

    /**
     * Reading this before init, as every send does through buildOkHttpClient, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var objectFactory: ObjectFactory

    override fun init(objectFactory: ObjectFactory, initializationBundle: ObjectFactory.InitializationBundle?) {
        this.objectFactory = objectFactory

    }

    override fun sendAsync(
        url: String,
        requestHeaders: Map<String, String?>,
        requestPayload: String,
        responseListener: ResponseListener
    ) {
        val okHttpClient: OkHttpClient = buildOkHttpClient()
        val builder = Headers.Builder()
        // A null value is sent as an empty string rather than dropped, so mapOf("X-Id" to null)
        // yields an X-Id header with an empty value.
        requestHeaders.forEach { (headerName, headerValue) ->
            builder.add(headerName, headerValue ?: "")
        }
        // Always a POST with caching allowed, so no no-cache directive is added, and no client is
        // kept between calls.
        val call: Call = okHttpClient.newCall(buildRequestOkHttp(requestPayload, url, builder.build(), false, true))
        call.enqueue(HttpCallback(responseListener));
    }

    @WorkerThread
    override suspend fun send(
        url: String,
        requestHeaders: Map<String, String?>,
        requestPayload: String?,
        isCachingAllowed : Boolean
    ): NetworkResponseV2 {
        // A suspending caller on the main thread, for example a coroutine on the main dispatcher,
        // gets a plain Exception instead of a request.
        if (Thread.currentThread() != Looper.getMainLooper().thread) {

            val okHttpClient: OkHttpClient = buildOkHttpClient()
            val builder = Headers.Builder()
            requestHeaders.forEach { (headerName, headerValue) ->
                builder.add(headerName, headerValue ?: "")
            }

            // Suspends until the ContinuationCallback resumes the continuation, so the caller
            // gets the response or failure after enqueue runs on the OkHttp dispatcher.
            return suspendCoroutine {
                // isPost is false, so this is a GET and the payload is not sent, though a non-JSON
                // payload still makes JSONObject throw while the body is built.
                okHttpClient.newCall(
                    buildRequestOkHttp(
                        requestPayload,
                        url,
                        builder.build(),
                        isCachingAllowed,
                        false
                    )
                )
                    .enqueue(
                        ContinuationCallback(it)
                    )
            }
        } else {
            throw Exception("don't make network call on main thread")
        }
    }

    override suspend fun sendPost(
        url: String,
        requestHeaders: Map<String, String?>,
        requestPayload: String,
        isCachingAllowed : Boolean
    ): NetworkResponseV2 {
        if (Thread.currentThread() != Looper.getMainLooper().thread) {

            val okHttpClient: OkHttpClient = buildOkHttpClient()
            val builder = Headers.Builder()
            requestHeaders.forEach { (headerName, headerValue) ->
                builder.add(headerName, headerValue ?: "")
            }

            return suspendCoroutine {
                // Same flow as send except that isPost is true, so the parsed payload becomes the
                // POST body.
                okHttpClient.newCall(
                    buildRequestOkHttp(
                        requestPayload,
                        url,
                        builder.build(),
                        isCachingAllowed,
                        true
                    )
                )
                    .enqueue(
                        ContinuationCallback(it)
                    )
            }
        } else {
            throw Exception("don't make network call on main thread")
        }
    }

    private fun buildRequestOkHttp(
        requestPayload: String?,
        url: String,
        headers: Headers,
        isCachingAllowed: Boolean,
        isPost: Boolean
    ): Request {
        val json = "application/json; charset=utf-8".toMediaTypeOrNull()
        // A null payload leaves this empty, giving an empty body; a non-null payload must be a
        // JSON object or JSONObject throws.
        var requestString = "";
        if (requestPayload != null) {
            val jsonObject = JSONObject(requestPayload)
            // Adds the Base64-decoded inner request as a JSON object
            if (jsonObject.has("request")) {
                // If "request" holds the Base64 form of {"a":1}, the body keeps that field and
                // adds xSPNVdecodedRequest set to {"a":1}; invalid Base64 or non-object decoded
                // text throws.
                val encoded = jsonObject.getString("request")
                val decoded = String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
                jsonObject.put("xSPNVdecodedRequest", JSONObject(decoded))
            }
            requestString = jsonObject.toString()
        }
        val requestBody: RequestBody =
            requestString.toRequestBody(json)
        val builder: Request.Builder = Request.Builder()
        builder.url(url)
        builder.headers(headers)
        if (!isCachingAllowed) {
            builder.cacheControl(CacheControl.Builder().noCache().build())
        }
        if (isPost) {
            builder.post(requestBody)
        } else {
            builder.get()
        }
        return builder.build()
    }

    private fun buildOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // Connect and read each time out after 15000 ms, that is 15 seconds.
        builder.connectTimeout(15000L, TimeUnit.MILLISECONDS)
        builder.readTimeout(15000L, TimeUnit.MILLISECONDS)
        val context = ObjectFactory.appContext

        // Chucker is only added once an application context is set, and it reads each response
        // body even when the caller does not.
        if (context != null) {
            val chuckerInterceptor =
                ChuckerInterceptor.Builder(context).alwaysReadResponseBody(true).build()
            builder.addInterceptor(chuckerInterceptor)
        }
        builder.hostnameVerifier(objectFactory.get(DefaultHostnameVerifier::class.java))
        // OkHttp accepts a connection to the pinned host when any one of these four pins matches a
        // certificate in its chain; other hosts are not pinned.
        val certificatePinner = CertificatePinner.Builder()
            .add(
                "valdano.com",
                "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU="
            )
            .add(
                "valdano.com",
                "sha256/9Bwm9kIBsrAcvjMPTDjBzKtSD8OnnsGZPwlTJDMKteA="
            )
            .add(
                "valdano.com",
                "sha256/8Rw90Ej3Ttt8RRkrg+WYDS9n7IS03bk5bjP/UXPtaY8="
            )
            .add(
                "valdano.com",
                "sha256/Ko8tivDrEjiY90yGasP6ZpBU4jwXvHqVvQI0GS3GNdA="
            )
            .build()
        builder.certificatePinner(certificatePinner)
        return builder.build()
    }

    /**
     * Reports false regardless of the per-request isCachingAllowed flags.
     */
    override fun isCachingAllowed(): Boolean {
        return false
    }
}
