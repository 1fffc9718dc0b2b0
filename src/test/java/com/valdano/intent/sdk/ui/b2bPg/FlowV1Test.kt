/*
 * Drives B2bPgActivity through its V1 flow against a fresh payment server stub, which setUp starts
 * and tearDown stops around each test after initialising the SDK. The helper start builds the
 * launch intent for one instrument type, so a test only picks the instrument and any extra keys. A
 * collect finishes with OK, an intent launches the chosen UPI app, a pay page loads in a web view,
 * and failures come back through finishedError as cancelled results with an error code.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.webkit.WebView
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.api.B2BPGRequest
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import host.AndroidHost
import lorrelio.UpiBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PaymentServerStub

@RunWith(RobolectricTestRunner::class)
class FlowV1Test {
    private lateinit var server: PaymentServerStub

    @Before
    fun setUp() {
        server = PaymentServerStub().start()
        PhonePeKt.init(RuntimeEnvironment.getApplication(), "MID1", PhonePeEnvironment.SANDBOX, false, null)
    }

    @After
    fun tearDown() = server.stop()

    /** Starts B2bPgActivity with flow V1 as Android would, for a pay request naming the instrument. */
    private fun start(instrument: String, extras: Intent.() -> Unit = {}): B2bPgActivity {
        // The payload is JSON naming merchant and instrument, Base64 encoded without line wraps;
        // the second argument reaches the server as X-VERIFY and the third is appended to the
        // sandbox path, as the first test asserts.
        val payload = JSONObject().put("merchantId", "MID1").put("paymentInstrument", JSONObject().put("type", instrument))
        val request = B2BPGRequest(Base64.encodeToString(payload.toString().toByteArray(), Base64.NO_WRAP), "sum###1", "/pg/v1/pay")
        // The extras lambda runs after the standard keys, so a test can add openIntentWithApp or a
        // B2B_PG_Response to replay.
        val intent = Intent(RuntimeEnvironment.getApplication(), B2bPgActivity::class.java)
            .putExtra("data_factory", UpiBridge.getObjectFactory()).putExtra("KEY_B2B_PG_FLOW", "V1").putExtra("request", request)
            .apply(extras)
        return Robolectric.buildActivity(B2bPgActivity::class.java, intent).setup().get()
    }

    private fun finishedError(activity: B2bPgActivity): String? {
        // Requires a cancelled result once the activity finishes; a null return means no error
        // code was set.
        AndroidHost.waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent.getStringExtra("key_error_code")
    }

    @Test
    fun instrumentResponseLeadsToCollectIntentOrRedirect() {
        val collect = start("UPI_COLLECT")
        AndroidHost.waitUntil { collect.isFinishing }
        assertEquals("OK", shadowOf(collect).resultIntent.getStringExtra("key_txn_result"))
        val call = server.requests.single { it.path!!.endsWith("/pg/v1/pay") }
        assertEquals("sum###1", call.getHeader("X-VERIFY"))
        assertTrue(call.path!!.endsWith("/apis/pg-sandbox/pg/v1/pay"))

        // The app is installed so the upi intent resolves; T2 and T3 in the expected URL and path
        // line up with this test's second and third pay requests.
        AndroidHost.installUpiApp("com.upi.app")
        val intent = start("UPI_INTENT") { putExtra("openIntentWithApp", "com.upi.app") }
        AndroidHost.waitUntil { shadowOf(intent).peekNextStartedActivityForResult() != null }
        assertEquals("upi://pay?pa=MID1@valdano&tr=T2", shadowOf(intent).nextStartedActivityForResult.intent.dataString)

        val page = start("PAY_PAGE")
        AndroidHost.waitUntil { page.findViewById<WebView>(R.id.webView) != null }
        assertTrue(shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("/PAY_PAGE/T3"))
    }

    @Test
    fun unparseableOrFailedAnswersEndInErrors() {
        assertEquals("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", finishedError(start("CARD")))
        // With B2B_PG_Response set, the activity parses that string instead of calling the server,
        // so HTML fails to parse.
        assertEquals("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", finishedError(start("UPI_COLLECT") { putExtra("B2B_PG_Response", "<html>") }))
        // With the stub stopped the pay call itself fails, which is reported as an API error
        // rather than a parse error.
        server.stop()
        assertEquals("ERROR_B2B_API_RETURNED_ERROR", finishedError(start("UPI_COLLECT")))
    }
}
