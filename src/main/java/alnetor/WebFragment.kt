/*
 * Shows a payment page in a web view and exposes native objects to its scripts as JavaScript
 * interfaces. When the view is created, the fragment reads an ObjectFactory from its arguments. It
 * builds the bridge handler, data store and OTP handler from one InitializationBundle, which also
 * carries the host activity and this fragment as callbacks. It then loads the URL from its
 * arguments. Commands posted to the activity-scoped PaymentViewModel are observed, and EvaluateJS
 * commands run their script in the page on the UI thread. OTP submit and resend callbacks log
 * results and record events, and onDestroy tears the web view down.
 */
package alnetor

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.bridge2.SdkContextBridge
import app.callback.PaymentWebViewClient
import app.callback.ResultCallback
import web.payment.WebPaymentActivity
import chrome.OtpWebChromeClient
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.bridges.BridgeHandler
import com.valdano.intent.sdk.bridges.DataStore
import com.valdano.intent.sdk.bridges.FakeWebBridgeHandler
import com.valdano.intent.sdk.eazyOtp.bridges.EazyOTPBridgeHandler
import com.valdano.intent.sdk.widgets.PhWebView
import events.OtpResendEventSender
import lorrelio.EventBatchingManager
import core.ObjectFactory
import core.ObjectFactory.InitializationBundle
import lorrelio.UpiBridge
import logging.Logger
import app.model.SdkContext
import app.logging.EazyOtpBridgeCallback
import app.script.Command
import app.sdk.PackageResolver
import app.viewmodel.PaymentViewModel

/**
 * Hosts the payment page in a web view and exposes the native JavaScript bridges to it.
 */
class WebFragment : Fragment(), ResultCallback, EazyOtpBridgeCallback {
    lateinit var webViewModel: PaymentViewModel
    lateinit var dataStore: DataStore
    lateinit var bridgeHandler: BridgeHandler
    /**
     * One instance is registered under both "SMSManager" and "PermissionManager", so both script
     * names reach the same object.
     */
    val smsPermissionHandler = FakeWebBridgeHandler()
    lateinit var objectFactory: ObjectFactory
    lateinit var webView: PhWebView

    companion object {

        var instanceCount = 0

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webView = requireView().findViewById(R.id.webView)
        // A missing "data_factory" argument makes this cast throw, so callers must put a
        // parcelable ObjectFactory there before the view is created.
        objectFactory = arguments?.getParcelable<ObjectFactory>("data_factory") as ObjectFactory

        // Scoped to the activity rather than the fragment, so commands posted by the activity or
        // by other fragments reach this observer.
        webViewModel = ViewModelProvider(requireActivity()).get(PaymentViewModel::class.java)
        // The same bundle is passed to every later factory get, so all handlers built below see
        // the callbacks put into it here.
        val initializationBundle = objectFactory.get(InitializationBundle::class.java)

        // The key "bridgeCallback" is set only when the host is a WebPaymentActivity; any other
        // host leaves it unset.
        if (activity is WebPaymentActivity) {
            initializationBundle.put("bridgeCallback", activity)
        }
        initializationBundle.put("EazyOTPBridgeHandlerCallback", this@WebFragment)
        bridgeHandler = objectFactory.get(BridgeHandler::class.java, initializationBundle)
        dataStore = objectFactory.get(DataStore::class.java, initializationBundle)
        // Mixed content mode exists only from API 21; compatibility mode lets some HTTP
        // subresources load inside an HTTPS page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        webView.webChromeClient = OtpWebChromeClient()

        val jsBridge = SdkContextBridge()
        val sdkContext = objectFactory.get(SdkContext::class.java)
        // The context is serialized once, so the page reads a snapshot taken at view creation, not
        // later changes.
        jsBridge.sdkContext = sdkContext.toJsonString()
        // The second argument is the global name through which the page's scripts reach each
        // object.
        webView.addJavascriptInterface(jsBridge, "PayPageContext")
        webView.addJavascriptInterface(dataStore, "NativeStore")
        webView.addJavascriptInterface(bridgeHandler, "NativeSDK")
        webView.addJavascriptInterface(smsPermissionHandler, "SMSManager")
        webView.addJavascriptInterface(smsPermissionHandler, "PermissionManager")
        webView.addJavascriptInterface(objectFactory.get(EazyOTPBridgeHandler::class.java, initializationBundle), "EazyOTPBridgeHandler")

        // This fragment is passed in as the client's ResultCallback, so load results can reach
        // onResult and onMessage.
        webView.webViewClient = PaymentWebViewClient(this)


        webView.clearCache(true)
        // Only a saved bundle from onSaveInstanceState restores history; on first creation the web
        // view starts empty.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        }
        // Tied to viewLifecycleOwner, so observation stops when the view is destroyed and restarts
        // with each new view.
        webViewModel.results.observe(viewLifecycleOwner) { state: Command ->
            handleViewState(initializationBundle, state)
        }
        val url = arguments?.getString("URL")
        webView.getSettings()?.setCacheMode(WebSettings.LOAD_DEFAULT)
        // Loading comes last, after all interfaces and clients are set, so they are in place for
        // the page's first scripts.
        webView.loadUrl(url)
    }

    override fun onStop() {
        webView.removeAllViews()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onResult(url: String, error: String, title: String) {
        Logger.debug("WebFragment","onReceivedError")
    }

    override fun onMessage(url: String) {
    }

    override fun onOtpFieldsSelected(
        selectedTextBoxJs: String,
        selectedSubmitJs: String,
        selectedResendJs: String?
    ) {
    }

    override fun onOtpSubmitted(error: String) {

        // The page reports "undefined" when there was no error, so only that exact string counts
        // as a successful submit.
        val otpSubmitted = error == "undefined"
        val eventName = "EAZY_OTP_SUBMITTED"
        val params: Map<String, Any?>? = OtpResendEventSender.eventParams.apply {
            if (error != null) {
                put("error", error)
            }
        }
        // Event creation and saving failures are caught and logged, so a broken event pipeline
        // never stops the OTP flow.
        try {
            val objectFactory = UpiBridge.getObjectFactory()
            val eventBatchingManager = objectFactory.get(EventBatchingManager::class.java)
            val event = eventBatchingManager.createEvent(eventName)
            params?.forEach { (key, value) ->
                event.put(key, value)
            }
            eventBatchingManager.saveEvent(event)
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event", e)
        }

        Logger.debug("WebFragment","otpSubmitted: $otpSubmitted")

    }

    override fun onOtpResend(error: String) {
        // Only "undefined" counts as success and sends a SUCCESS resend result; any other value is
        // only logged.
        val otpResendSuccess = error == "undefined"
        if (otpResendSuccess) {
            Logger.debug("WebFragment","onOtpResend: resendOTPSuccess")

            requireActivity().runOnUiThread { noOp() }
            Logger.debug("WebFragment","onOtpResend: selectedResendJs: null")
            OtpResendEventSender.sendResendResult("SUCCESS")
        }
        else {
            Logger.debug("WebFragment","onOtpResend: selectedResendJs: null")
            Logger.debug("WebFragment","onOtpResend: error: $error")
        }
    }


    override fun onDestroy() {
        // Interfaces and clients are detached first, and destroy() comes last because the web view
        // must not be used after it.
        webView.removeAllViews()
        webView.stopLoading()
        webView.setWebChromeClient(null)
        webView.removeJavascriptInterface("EazyOTPBridgeHandler") //EazyOTPBridgeHandler
        webView.removeJavascriptInterface("NativeSDK")
        webView.removeJavascriptInterface("NativeStore")
        webView.removeJavascriptInterface("SMSManager")
        webView.removeJavascriptInterface("PermissionManager")
        webView.clearHistory()
        webView.destroy()
        PackageResolver.unregister(objectFactory)
        super.onDestroy()
    }

    /**
     * May be called from any thread; the script is posted to the UI thread because WebView calls
     * must run there.
     */
    fun evaluateScriptOnUi(javaScript: String) {
        requireActivity().runOnUiThread { evaluateScript(javaScript) }
    }

    private fun handleViewState(
        initializationBundle: InitializationBundle,
        command: Command?
    ) {
        // A null command or any command other than EvaluateJS is ignored.
        when (command) {
            is Command.EvaluateJS -> {
                evaluateScriptOnUi(javaScript = command.javaScript)
            }
            else->{

            }
        }
    }

    private fun evaluateScript(javaScript: String) {
        webView.evaluateJavascript(
            javaScript
        ) { s: String? -> ignoreResult(s) }
    }

    private fun ignoreResult(s: String?) {
    }

    private fun noOp() {
    }
}
