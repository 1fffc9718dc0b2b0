// Stand-in payment server for runs and tests (not the real server): see the class comment below.
package stubs

import android.util.Base64
import app.sdk.HashUtils
import core.ObjectFactory
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import pelravik.ApiEndpoints

/**
 * Stand-in for the SDK's payment server, on this machine (okhttp's MockWebServer). It answers only
 * the calls the SDK makes, computing each answer from the request: the pay API (flow V2 and V1),
 * the SDK config API and the two event ingestion APIs, whose events it keeps in [events].
 * [start] points the SDK at it through the "intent.sdk.base.url" setting.
 */
class PaymentServerStub : Dispatcher() {
    private val server = MockWebServer()
    private val transactions = AtomicInteger()

    /** Every request answered, in order. */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    /** Every event the ingestion APIs accepted. */
    val events = CopyOnWriteArrayList<JSONObject>()

    /** The sdkStartupConfig the config API hands out. */
    var startupConfig: JSONObject = JSONObject()
        .put("eventBatching", JSONObject().put("enabled", true).put("eventIngestionEnabled", true).put("batchSize", 6))
        .put("validForMs", 3600000L)

    fun start(): PaymentServerStub {
        server.dispatcher = this
        server.start()
        System.setProperty(ApiEndpoints.BASE_URL_SETTING, server.url("/").toString())
        return this
    }

    fun stop() {
        System.clearProperty(ApiEndpoints.BASE_URL_SETTING)
        server.shutdown()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests.add(request)
        val path = request.path.orEmpty()
        val body = request.body.clone().readUtf8()
        val response = when {
            path.endsWith("/v2/sdk/pay") -> pay(request, body)
            path.endsWith("/pg/v1/pay") -> payV1(body)
            path.endsWith("/config") && path.contains("/apis/sdk/v3/merchants/") ->
                answer(200, JSONObject().put("code", "SUCCESS").put("data", JSONObject()
                    .put("merchantId", path.substringAfter("/merchants/").substringBefore("/"))
                    .put("sdkStartupConfig", startupConfig)))
            path.endsWith("/apis/pg-ingestion/client/v1/events/batch") -> ingest(request.getHeader("Authorization"), JSONObject(body))
            path.endsWith("/apis/pg-ingestion/apis/sdk/v3/event") -> ingestSigned(request, JSONObject(body).getString("request"))
            else -> answer(404, JSONObject().put("code", "NOT_FOUND"))
        }
        println("[payment server stub] ${request.method} $path -> ${response.status.substringAfter(' ')} ${response.getBody()?.clone()?.readUtf8()}")
        return response
    }

    private fun pay(request: RecordedRequest, body: String): MockResponse {
        val auth = request.getHeader("Authorization").orEmpty()
        if (auth.substringAfter("Bearer ", "").isBlank()) return answer(401, JSONObject().put("code", "UNAUTHORIZED"))
        val mode = JSONObject(body).optJSONObject("paymentMode") ?: return answer(400, JSONObject().put("code", "BAD_REQUEST"))
        val type = mode.optString("type")
        val id = "T" + transactions.incrementAndGet()
        val answer = JSONObject().put("orderId", id).put("paymentModeType", type)
        when (type) {
            "UPI_COLLECT" -> answer.put("state", "PENDING")
            "UPI_INTENT", "PPE_INTENT" -> answer.put("intentUrl", intentUrl(request, id, type))
            "NET_BANKING", "PAY_PAGE" -> answer.put("redirectUrl", "https://checkout.example.test/$type/$id" +
                mode.optString("bankId").let { if (it.isEmpty()) "" else "?bank=$it" })
            else -> return answer(400, JSONObject().put("code", "INVALID_PAYMENT_MODE"))
        }
        return answer(200, answer)
    }

    /** Flow V1: the base64 request names its instrument; the answer is data.instrumentResponse. */
    private fun payV1(body: String): MockResponse {
        val payload = JSONObject(String(Base64.decode(JSONObject(body).getString("request"), Base64.DEFAULT)))
        val type = payload.optJSONObject("paymentInstrument")?.optString("type").orEmpty()
        val id = "T" + transactions.incrementAndGet()
        val instrument = JSONObject().put("type", type)
        when (type) {
            "UPI_COLLECT" -> Unit
            "UPI_INTENT" -> instrument.put("intentUrl", "upi://pay?pa=${payload.optString("merchantId")}@valdano&tr=$id")
            "PAY_PAGE" -> instrument.put("redirectInfo", JSONObject().put("url", "https://checkout.example.test/PAY_PAGE/$id"))
            else -> return answer(200, JSONObject().put("success", false).put("code", "INVALID_PAYMENT_INSTRUMENT"))
        }
        return answer(200, JSONObject().put("success", true).put("data", JSONObject().put("instrumentResponse", instrument)))
    }

    private fun intentUrl(request: RecordedRequest, id: String, type: String): String =
        "upi://pay?pa=${request.getHeader("X-MERCHANT-ID")}@valdano&tr=$id&tn=$type"

    private fun ingest(auth: String?, payload: JSONObject): MockResponse {
        if (auth.isNullOrBlank()) return answer(401, JSONObject().put("code", "UNAUTHORIZED"))
        val received = payload.optJSONArray("events") ?: JSONArray()
        for (i in 0 until received.length()) events.add(received.getJSONObject(i))
        return answer(200, JSONObject().put("success", true).put("received", received.length()))
    }

    private fun ingestSigned(request: RecordedRequest, base64Payload: String): MockResponse {
        val expected = HashUtils.sha256(base64Payload + "/apis/sdk/v3/event" + ObjectFactory.getChecksumSalt())
            .joinToString("") { "%02x".format(it) }
        if (request.getHeader("X-SDK-CHECKSUM") != expected) return answer(401, JSONObject().put("code", "BAD_CHECKSUM"))
        return ingest(request.getHeader("X-APP-ID"), JSONObject(String(Base64.decode(base64Payload, Base64.DEFAULT))))
    }

    private fun answer(code: Int, json: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())
}
