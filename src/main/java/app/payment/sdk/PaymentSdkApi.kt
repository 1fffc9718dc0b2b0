/*
 * Sends one SDK payment request and returns its network response. postSdkPayment builds an
 * authorization header and suspends until HeaderClient completes the headers through its listener.
 * It then picks the URL path from the payment mode and posts a PaymentRequest body with the
 * payment mode and device context.
 */
package app.payment.sdk

import pelravik.ApiEndpoints
import pelravik.HeaderClient
import pelravik.HeaderClient.HeaderListener
import pelravik.NetworkResponseV2
import pelravik.createNetworkService
import core.ObjectFactory
import lorrelio.UpiBridge
import com.valdano.intent.sdk.api.models.transaction.paymentMode.B2bPgPaymentModeType
import app.flow.B2bPgV2RequestInternal
import app.device.DeviceInfo
import app.device.PaymentRequest
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

internal object PaymentSdkApi {

    suspend fun postSdkPayment(
        objectFactory: ObjectFactory,
        request: B2bPgV2RequestInternal,
        deviceInfo: DeviceInfo,
    ): NetworkResponseV2 {
        // In a test environment the header value is "O-Bearer <token>", otherwise "Bearer
        // <token>".
        val headers = mutableMapOf(
            "Authorization" to "${if (UpiBridge.isTestEnvironment(objectFactory)) "O-" else ""}Bearer ${request.token}",
        )
        // The header client completes the headers asynchronously.
        val addedHeaders = suspendCoroutine<Map<String, String>> { continuation ->
            HeaderClient.addHeaders(
                objectFactory,
                headers,
                object : HeaderListener {
                    override fun onHeadersAdded(addedHeaders: Map<String, String>) {
                        // Resuming twice throws IllegalStateException, and if the listener never
                        // fires this call stays suspended.
                        continuation.resume(addedHeaders)
                    }
                },
            )
        }

        val apiClient = createNetworkService(objectFactory)
        // The mode arrives as a string, so "PAY_PAGE" gives ".../checkout/v2/sdk/pay" and any
        // other value gives ".../payments/v2/sdk/pay".
        val basePath = when (request.paymentModeType) {
            B2bPgPaymentModeType.PAY_PAGE.name -> "/checkout"
            else -> "/payments"
        }
        val url = ApiEndpoints.getBaseUrl(UpiBridge.getEnvironment(objectFactory)) +
            ApiEndpoints.getB2bPgApiSubPath(objectFactory) +
            "$basePath/v2/sdk/pay"

        val body = objectFactory.get(PaymentRequest::class.java).apply {
            // The JSONObject constructor throws JSONException if paymentModeJsonString is not a
            // valid JSON object.
            put("paymentMode", JSONObject(request.paymentModeJsonString))
            put("sdkContext", deviceInfo.getDeviceJson())
        }

        return apiClient.sendPost(
            url,
            addedHeaders,
            body.toJsonString(),
            false,
        )
    }

}
