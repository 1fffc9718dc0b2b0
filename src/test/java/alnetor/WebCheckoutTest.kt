/*
 * Robolectric tests of the web checkout. Each test starts a stub payment server, initialises the
 * SDK in SANDBOX and starts a pay-page transaction from a merchant activity. It then waits until
 * the checkout activity shows its core fragment and web view. The tests drive the page's
 * JavaScript bridges directly and read what the page would receive from the last evaluated script.
 * They check the activity's result, its dialogs, the recorded events and the console logging, and
 * the server is stopped after each test.
 */
package alnetor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.ConsoleMessage
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import app.bridge2.SdkContextBridge
import app.prefs.AnalyticsPrefs
import app.webconsole.WebConsoleLogger
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PayPagePaymentMode
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.bridges.BridgeHandler
import com.valdano.intent.sdk.eazyOtp.bridges.EazyOTPBridgeHandler
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import host.AndroidHost
import logging.Logger
import lorrelio.UpiBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.PaymentServerStub

@RunWith(RobolectricTestRunner::class)
class WebCheckoutTest {
    private lateinit var server: PaymentServerStub
    private lateinit var activity: B2bPgActivity
    private lateinit var webView: WebView

    @Before
    fun openCheckout() {
        // The stub server is running before the SDK is initialised and the transaction started.
        server = PaymentServerStub().start()
        val merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
        PhonePeKt.init(merchant, "MID1", PhonePeEnvironment.SANDBOX, false, null)
        PhonePeKt.startTransaction(merchant, TransactionRequest("ORDER1", "token1", PayPagePaymentMode), 5)
        activity = AndroidHost.startSdkActivity(merchant).get()
        // Waits for the fragment to appear, since the web view looked up next lives inside it.
        AndroidHost.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container_core_view) != null }
        webView = activity.findViewById(R.id.webView)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Looks up the object the checkout registered on the web view under a JavaScript name.
     */
    private fun bridge(name: String): Any = shadowOf(webView).getJavascriptInterface(name)

    /** What the page's JS callback last got, decoded from the base64 argument it carries. */
    private fun lastCallback(): JSONObject {
        AndroidHost.waitUntil { shadowOf(webView).lastEvaluatedJavascript != null }
        val script = shadowOf(webView).lastEvaluatedJavascript
        val encoded = Regex("'([A-Za-z0-9+/=]{8,})'").find(script.replace("\\u003d", "="))!!.groupValues[1]
        return JSONObject(String(Base64.decode(encoded, Base64.DEFAULT)))
    }

    /**
     * Events come from two places, the analytics preferences and the stub server, joined into one
     * string for contains checks.
     */
    private fun storedEvents(): String =
        UpiBridge.getObjectFactory().get(AnalyticsPrefs::class.java).preferences.getString("1bca992e", "") +
            server.events.joinToString()

    @Test
    fun pageGetsItsBridgesAndOpensAUpiAppThroughNativeSdk() {
        // The page loaded must end with the stub's pay page path.
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/PAY_PAGE/T1"))
        assertEquals("ANDROID", JSONObject((bridge("PayPageContext") as SdkContextBridge).sdkContext!!)
            .getJSONObject("deviceContext").getString("deviceOS"))
        // Each of these names must have an object registered on the web view.
        listOf("NativeStore", "SMSManager", "PermissionManager", "EazyOTPBridgeHandler").forEach { assertNotNull(it, bridge(it)) }

        // Installed first so that the intent for this package resolves.
        AndroidHost.installUpiApp("com.upi.app")
        (bridge("NativeSDK") as BridgeHandler).startWebIntent("ctx", "upi://pay?pa=m@x", "com.upi.app", "onIntentResult")
        AndroidHost.waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // The page hears of the launch before the UPI app's result comes back.
        assertEquals("APP_INTENT_LAUNCH_SUCCESS", lastCallback().getString("code"))
        val launched = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.upi.app", launched.intent.`package`)

        // The UPI app answers RESULT_OK with a Status extra; the callback named in startWebIntent
        // receives it, with the extras as JSON in its message.
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, Intent().putExtra("Status", "SUCCESS"))
        AndroidHost.waitUntil { lastCallback().getString("code") == "RESULT_OK" }
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("javascript:onIntentResult("))
        assertEquals("SUCCESS", JSONObject(lastCallback().getString("message")).getString("Status"))
    }

    @Test
    fun webViewClientLoadsANavigationOnceAndSurvivesAnErrorBeforeATitle() {
        val client = shadowOf(webView).webViewClient
        // A dynamic proxy stands in for WebResourceRequest, answering only getUrl and
        // isForMainFrame and returning null for every other method.
        val request = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
            when (method.name) { "getUrl" -> Uri.parse("https://checkout.example.test/next"); "isForMainFrame" -> true; else -> null }
        } as WebResourceRequest
        // True means the client took the navigation over and loaded the URL itself in the same web
        // view.
        assertTrue(client.shouldOverrideUrlLoading(webView, request))
        assertEquals("https://checkout.example.test/next", shadowOf(webView).lastLoadedUrl)

        // The error goes to a fresh WebView that has loaded nothing and so has no title; the test
        // passes as long as no exception is thrown.
        client.onReceivedError(WebView(activity), request, object : WebResourceError() {
            override fun getErrorCode() = ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        })
    }

    @Test
    fun launchFailsWhenNoAppResolvesTheIntent() {
        (bridge("NativeSDK") as BridgeHandler).startWebIntent("ctx", "upi://pay?pa=m@x", "com.absent.app", "cb")
        // No installed app matches the package, so the page is told the launch failed and the
        // checkout stays open.
        assertEquals("APP_INTENT_LAUNCH_FAILED", lastCallback().getString("code"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun pageResultFinishesTheCheckout() {
        (bridge("NativeSDK") as BridgeHandler).handleWebViewResult("""{"statusCode":"USER_CANCEL"}""")
        // A USER_CANCEL status ends the checkout with RESULT_CANCELED and the page's JSON under
        // key_txn_result.
        AndroidHost.waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("USER_CANCEL", JSONObject(shadowOf(activity).resultIntent.getStringExtra("key_txn_result")!!).getString("statusCode"))
    }

    @Test
    fun otherPageResultPassesThrough() {
        (bridge("NativeSDK") as BridgeHandler).handleWebViewResult("""{"statusCode":"PAYMENT_SUCCESS"}""")
        AndroidHost.waitUntil { activity.isFinishing }
        // Any other status ends with RESULT_OK and passes the page's JSON on unchanged.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("""{"statusCode":"PAYMENT_SUCCESS"}""", shadowOf(activity).resultIntent.getStringExtra("key_txn_result"))
    }

    @Test
    fun backPressAsksBeforeCancelling() {
        // A back press shows a dialog: its negative button dismisses it and leaves the checkout
        // open, while the positive button on the second press finishes it.
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AndroidHost.waitUntil { !dialog.isShowing }
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AndroidHost.waitUntil { activity.isFinishing }
    }

    @Test
    fun otpAssistCallsReachTheFragmentAndAreRecorded() {
        val otp = bridge("EazyOTPBridgeHandler") as EazyOTPBridgeHandler
        // Before onJSElementsDetected, submit and resend calls record no EAZY_OTP event.
        otp.onOtpSubmitted(null)
        otp.onOtpResend(null)
        assertFalse(storedEvents().contains("EAZY_OTP"))

        // Once elements are detected, both calls are recorded, and the submitted event carries the
        // given text as its error.
        otp.onJSElementsDetected("#otp", "#submit", null)
        otp.onOtpSubmitted("undefined")
        otp.onOtpResend("undefined")
        AndroidHost.waitUntil { storedEvents().contains("EAZY_OTP_SUBMITTED") && storedEvents().contains("EAZY_OTP_RESEND_RESULT") }
        // The regex picks out of the joined string the flat JSON object that holds the event name.
        val submitted = Regex("\\{[^{}]*EAZY_OTP_SUBMITTED[^{}]*\\}").find(storedEvents())!!.value
        assertEquals("undefined", JSONObject(submitted).getString("error"))
    }

    @Test
    fun consoleMessagesReachTheLogger() {
        val seen = mutableListOf<String>()
        // The proxy logger records each method name with its second argument, the message that
        // follows the tag.
        Logger.logger = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebConsoleLogger::class.java)) { _, method, args ->
            seen.add(method.name + ":" + args[1]); null
        } as WebConsoleLogger
        val chrome = shadowOf(webView).webChromeClient
        chrome.onConsoleMessage(ConsoleMessage("bad", "page.js", 3, ConsoleMessage.MessageLevel.ERROR))
        chrome.onConsoleMessage(ConsoleMessage("note", "page.js", 4, ConsoleMessage.MessageLevel.LOG))
        chrome.onConsoleMessage(ConsoleMessage("careful", "page.js", 5, ConsoleMessage.MessageLevel.WARNING))
        // ERROR maps to error, LOG to info and WARNING to warn, in the order the messages were
        // sent.
        assertEquals(listOf("onErrorMessage:bad", "onInfoMessage:note", "onWarnMessage:careful"), seen)
    }
}
