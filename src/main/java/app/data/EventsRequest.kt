/*
 * Builds a signed request that uploads a batch of analytics events. Construction runs
 * buildPayload, which turns each event string into JSON and adds the list, with the SdkContext
 * from objectFactory, to the EventsParams object. The result is stored base64 encoded. toJsonBody
 * sends that string under the "request" key. fetchAuthHeaders hashes the same string with the
 * getPath path and a salt to form X-SDK-CHECKSUM, then lets HeaderClient add its headers.
 */
package app.data

import android.util.Base64
import core.ObjectFactory
import lorrelio.UpiBridge
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import java.nio.charset.Charset
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import logging.Logger
import app.model.AnalyticsEvent
import app.model.EventsParams
import app.model.SdkContext
import pelravik.ApiEndpoints
import pelravik.AuthMethod
import pelravik.HeaderClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.sdk.HashUtils

class EventsRequest(
    val apiAuth: AuthMethod.SdkChecksumAuth,
    val events: Array<String>,
    val objectFactory: ObjectFactory
) : DataProvider {
    /**
     * Both the body and the checksum read this value, so the checksum matches the body only while
     * it stays unchanged between the two calls.
     */
    lateinit var base64Payload: String

    /**
     * The payload is built at construction so base64Payload is set before fetchAuthHeaders or
     * toJsonBody read it. Reading an unset lateinit property throws.
     */
    init {
        buildPayload()
    }

    override suspend fun fetchAuthHeaders(): Map<String, String> {
        // Suspends until HeaderClient's listener fires, then resumes with the map the listener
        // receives.
        return suspendCoroutine { continuation ->
            val resp = LinkedHashMap<String, String>()
            val encodedPayload = base64Payload
            var sdkChecksum: String? = null
            try {
                val salt = ObjectFactory.getChecksumSalt()
                // Hex digest of payload + endpoint + salt
                val toDigest = (if (encodedPayload != null) encodedPayload + "/apis/sdk/v3/event" else "/apis/sdk/v3/event") + salt
                val hashArray = HashUtils.sha256(toDigest)
                val sb = StringBuilder()

                // Each byte is masked to 0..255 and written as two lowercase hex digits. For
                // example, byte -1 becomes 255, giving "ff", and byte 10 gives "a", padded to
                // "0a", so a 32 byte digest yields 64 characters.
                for (b in hashArray) {
                    val hex = Integer.toHexString(b.toInt() and 0xFF)
                    if (hex.length == 1) sb.append('0')
                    sb.append(hex)
                }
                sdkChecksum = sb.toString()
            } catch (ex: Exception) {
                Logger.error("Utils", "error in getting checksum : " + ex.message, ex)
            }
            resp.put("X-SDK-CHECKSUM", sdkChecksum!!)
            resp.put("X-APP-ID", apiAuth.appId)
            HeaderClient.addHeaders(objectFactory, resp, object : HeaderClient.HeaderListener {
                override fun onHeadersAdded(addedHeaders: Map<String, String>) {
                    continuation.resume(addedHeaders)
                }
            })
        }
    }

    override suspend fun toJsonBody(): String? {
        val payload = JSONObject();
        payload.put("request", base64Payload)
        return payload.toString()
    }

    override fun getBaseUrl(objectFactory: ObjectFactory): String {
        // Any environment other than the three named ones, RELEASE included, takes the release
        // base URL.
        val base = when(UpiBridge.getEnvironment(objectFactory)) {
            PhonePeEnvironment.SANDBOX -> ApiEndpoints.getBaseUrl(PhonePeEnvironment.SANDBOX)
            PhonePeEnvironment.STAGE -> ApiEndpoints.getBaseUrl(PhonePeEnvironment.STAGE)
            PhonePeEnvironment.STAGE_SIMULATOR -> ApiEndpoints.getBaseUrl(PhonePeEnvironment.STAGE_SIMULATOR)
            else -> {
                ApiEndpoints.getBaseUrl(PhonePeEnvironment.RELEASE)
            }
        }
        // The request goes to the ingestion path, while the checksum is computed over the
        // getPath path.
        return base + "/apis/pg-ingestion"
    }

    override fun getPath(): String {
        return "/apis/sdk/v3/event"
    }

    fun buildPayload() {
        val eventsList = ArrayList<JSONObject>(events.size)
        for (event: String in events) {
            // Each entry is parsed and serialized again through AnalyticsEvent, so the list holds
            // JSON objects in the same order as events.
            eventsList.add(AnalyticsEvent.fromJson(objectFactory, event).toJsonObject())
        }
        val eventsString = eventsList.toString()
        val eventsParams =
            objectFactory.get(EventsParams::class.java)
        // A string that does not parse as a JSON array is logged and sent as null
        val eventsArray: JSONArray? = try {
            JSONArray(eventsString)
        } catch (e: JSONException) {
            Logger.error(
                "ObjectFactory",
                String.format("JSONException with msg = {%s} for the key {%s}", e.message, eventsString),
                e
            )
            null
        }
        eventsParams.put("events", eventsArray)
        val context =
            objectFactory.get(SdkContext::class.java)
        eventsParams.put("sdkContext", context.toJsonObject())

        val payload = eventsParams.toJsonString()
        // Newlines are removed before UTF-8 encoding, and NO_WRAP keeps the base64 output on one
        // line, so the text that is sent and hashed has no line breaks.
        base64Payload = Base64.encodeToString(payload.replace("\n", "").toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
    }
}
