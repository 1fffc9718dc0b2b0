/*
 * Runs each public payment mode through PhonePeKt.startTransaction and B2bPgActivity against the
 * payment server stub, with a plain Activity as the merchant. startTransaction only records a
 * start-for-result on the merchant; AndroidHost then builds that activity, and each test answers
 * its UPI app launch, waits for its web checkout or takes its final result. payCalls reads back
 * what each mode sent, and replay starts the activity with a canned pay response so error paths
 * run without a server call.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import alnetor.WebFragment
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NetBankingPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PayPagePaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiCollectDetails
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiCollectPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest as PrimitiveTransactionRequest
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
import org.robolectric.Shadows.shadowOf
import stubs.PaymentServerStub

@RunWith(RobolectricTestRunner::class)
class TransactionTest {
    private lateinit var server: PaymentServerStub
    private lateinit var merchant: Activity

    @Before
    fun setUp() {
        server = PaymentServerStub().start()
        merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
        PhonePeKt.init(merchant, "MID1", PhonePeEnvironment.SANDBOX, false, "APP1")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Every transaction uses request code 11; order id and token have defaults so a test varies
     * only what it checks.
     */
    private fun pay(mode: PaymentMode, orderId: String = "ORDER1", token: String = "token1") =
        PhonePeKt.startTransaction(merchant, TransactionRequest(orderId, token, mode), 11)

    /**
     * Pay requests in the order the stub received them, from transactions and checkout alike.
     */
    private fun payCalls() = server.requests.filter { it.path.orEmpty().endsWith("/sdk/pay") }

    private fun finished(activity: B2bPgActivity): Pair<Int, Intent> =
        shadowOf(activity).resultCode to shadowOf(activity).resultIntent

    /** Runs a web checkout's start and returns the URL its web view loads. */
    private fun loadedCheckoutUrl(): String {
        // Consumes the merchant's next pending launch, waits for a fragment in the core container
        // and returns the URL its web view last loaded; any fragment other than WebFragment fails
        // the cast.
        val activity = AndroidHost.startSdkActivity(merchant).get()
        AndroidHost.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container_core_view) != null }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container_core_view) as WebFragment
        return shadowOf(fragment.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    @Test
    fun upiIntentOpensTheTargetAppAndReturnsItsResult() {
        AndroidHost.installUpiApp("com.upi.app")
        // Three rounds share one installed app: an intent paid OK, an intent the app cancels, and
        // a PPE intent; distinct order ids let each round match the Status that comes back.
        for ((mode, order, appResult) in listOf(Triple(UpiIntentPaymentMode("com.upi.app"), "ORDER1", Activity.RESULT_OK),
                Triple(UpiIntentPaymentMode("com.upi.app"), "ORDER2", Activity.RESULT_CANCELED),
                Triple(PpeIntentPaymentMode("com.upi.app"), "ORDER3", Activity.RESULT_OK))) {
            pay(mode, order)
            val activity = AndroidHost.startSdkActivity(merchant).get()
            AndroidHost.waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val upiLaunch = shadowOf(activity).nextStartedActivityForResult
            assertEquals("com.upi.app", upiLaunch.intent.`package`)
            assertTrue(upiLaunch.intent.data.toString().startsWith("upi://pay?pa=MID1@valdano"))

            // Plays the UPI app's reply with the round's result code and a Status extra equal to
            // its order id.
            shadowOf(activity).receiveResult(upiLaunch.intent, appResult, Intent().putExtra("Status", order))
            AndroidHost.waitUntil { activity.isFinishing }
            val (code, data) = finished(activity)
            // The app's result code passes through unchanged, RESULT_CANCELED included, and its
            // extras arrive in key_txn_result as JSON.
            assertEquals(appResult, code)
            assertEquals(order, JSONObject(data.getStringExtra("key_txn_result")!!).getString("Status"))
        }
        // Bodies are cloned before reading so the recorded requests stay intact; calls 0 and 2
        // come from the first and third rounds.
        val sent = JSONObject(payCalls()[0].body.clone().readUtf8())
        assertEquals("UPI_INTENT", sent.getJSONObject("paymentMode").getString("type"))
        assertEquals("PPE_INTENT", JSONObject(payCalls()[2].body.clone().readUtf8()).getJSONObject("paymentMode").getString("type"))
        // The order token is sent as Authorization with an O-Bearer prefix.
        assertEquals("O-Bearer token1", payCalls()[0].getHeader("Authorization"))
    }

    @Test
    fun collectFinishesOkForVpaAndPhoneNumber() {
        for (details in listOf(UpiCollectDetails.VPA("buyer@upi"), UpiCollectDetails.Phone("9999999999"))) {
            pay(UpiCollectPaymentMode(details), "ORDER-${details.type}")
            val (code, data) = finished(AndroidHost.runToResult(merchant))
            assertEquals(Activity.RESULT_OK, code)
            assertEquals("OK", data.getStringExtra("key_txn_result"))
        }
        // A VPA is sent with detail type VPA and a phone number with PHONE_NUMBER.
        assertEquals(details(0), "VPA")
        assertEquals(details(1), "PHONE_NUMBER")
    }

    private fun details(call: Int) = JSONObject(payCalls()[call].body.clone().readUtf8())
        .getJSONObject("paymentMode").getJSONObject("details").getString("type")

    @Test
    fun netBankingPayPageAndCheckoutPageOpenTheWebCheckout() {
        pay(NetBankingPaymentMode("HDFC"), "ORDER1")
        // Both modes and startCheckoutPage open the web checkout; net banking adds the bank as a
        // query parameter, and T1 to T3 follow the order of the pay calls.
        assertTrue(loadedCheckoutUrl().endsWith("/NET_BANKING/T1?bank=HDFC"))
        pay(PayPagePaymentMode, "ORDER2")
        assertTrue(loadedCheckoutUrl().endsWith("/PAY_PAGE/T2"))
        PhonePeKt.startCheckoutPage(merchant, "token3", "ORDER3", 11)
        assertTrue(loadedCheckoutUrl().endsWith("/PAY_PAGE/T3"))
        // The third call, from startCheckoutPage, goes to the checkout path, while transactions go
        // to the payments path.
        assertTrue(payCalls()[2].path!!.endsWith("/apis/pg-sandbox/checkout/v2/sdk/pay"))
        assertTrue(payCalls()[0].path!!.endsWith("/apis/pg-sandbox/payments/v2/sdk/pay"))
    }

    @Test
    fun rawRequestTakesItsPaymentModeFromTheJson() {
        // A primitive request carries its payment mode as raw JSON, and the collect details in it,
        // such as the VPA, are sent as given.
        PhonePeKt.startTransaction(merchant, PrimitiveTransactionRequest("ORDER1", "token1",
            """{"paymentMode":{"type":"UPI_COLLECT","details":{"type":"VPA","vpa":"a@b"}}}"""), 11)
        assertEquals("OK", finished(AndroidHost.runToResult(merchant)).second.getStringExtra("key_txn_result"))
        assertEquals("a@b", JSONObject(payCalls()[0].body.clone().readUtf8())
            .getJSONObject("paymentMode").getJSONObject("details").getString("vpa"))

        // JSON without paymentMode still starts the activity, with an empty paymentModeType; the
        // launch is only peeked here, not run.
        PhonePeKt.startTransaction(merchant, PrimitiveTransactionRequest("ORDER2", "token1", """{"amount":100}"""), 11)
        val intent = shadowOf(merchant).peekNextStartedActivityForResult().intent
        assertEquals("", intent.getParcelableExtra<app.flow.B2bPgV2RequestInternal>("request")!!.paymentModeType)
    }

    /** Starts B2bPgActivity as PhonePeKt does, with a pay response it replays instead of calling the server. */
    private fun replay(response: String?, flow: String? = "V2", targetApp: String? = null): Pair<Int, Intent> {
        // This pay only yields the launch intent, which is consumed here; the copy carries the
        // canned response and target app, so the activity never calls the server.
        pay(UpiCollectPaymentMode(UpiCollectDetails.VPA("a@b")))
        val intent = Intent(shadowOf(merchant).nextStartedActivityForResult.intent)
            .putExtra("B2B_PG_Response", response).putExtra("openIntentWithApp", targetApp)
        // Removing the flow key makes the activity end with ERROR_SDK_INTERNAL_ERROR_NO_PG_VM, the
        // last case below.
        if (flow == null) intent.removeExtra("KEY_B2B_PG_FLOW")
        val activity = Robolectric.buildActivity(B2bPgActivity::class.java, intent).setup().get()
        AndroidHost.waitUntil { activity.isFinishing }
        return finished(activity)
    }

    @Test
    fun errorsComeBackCancelledWithTheirCode() {
        // An empty token makes the real pay call fail; it is the only pay call this test makes.
        pay(UpiCollectPaymentMode(UpiCollectDetails.VPA("a@b")), token = "")
        val (code, data) = finished(AndroidHost.runToResult(merchant))
        assertEquals(Activity.RESULT_CANCELED, code)
        assertEquals("ERROR_B2B_API_RETURNED_ERROR", data.getStringExtra("key_error_code"))

        // Cases in order: unparseable text, an intent URL with no target app, one for an app not
        // installed, a plain http redirect, and no flow key.
        val errors = listOf(
            replay("not json") to "ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE",
            replay("""{"intentUrl":"upi://pay?pa=x"}""", targetApp = null) to "ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL",
            replay("""{"intentUrl":"upi://pay?pa=x"}""", targetApp = "com.not.installed") to "ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME",
            replay("""{"redirectUrl":"http://plain.example.test/pay"}""") to "ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR",
            replay("""{"paymentModeType":"UPI_COLLECT"}""", flow = null) to "ERROR_SDK_INTERNAL_ERROR_NO_PG_VM"
        )
        for ((result, expected) in errors) {
            // expected doubles as the failure message, and result code and error code are compared
            // as one pair.
            assertEquals(expected, Activity.RESULT_CANCELED to expected, result.first to result.second.getStringExtra("key_error_code"))
        }
        // The five replays never reached the stub.
        assertEquals(1, payCalls().size)
    }

    @Test
    fun recreatedActivityReplaysTheSavedResponse() {
        pay(NetBankingPaymentMode("SBI"))
        val controller = AndroidHost.startSdkActivity(merchant)
        AndroidHost.waitUntil { controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container_core_view) != null }
        // After recreation the fragment must return without a second pay call, so the response
        // saved before recreation is reused.
        controller.recreate()
        AndroidHost.waitUntil { controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container_core_view) != null }
        assertEquals(1, payCalls().size)
    }
}
