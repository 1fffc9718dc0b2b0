/*
 * Runs a payment flow screen. It picks a view model from the flow version in the launching intent.
 * It then either replays a pay API response it already has (from the intent or from saved state)
 * or starts the API call. It reacts to each PgState posted to resultLiveData: an API result opens
 * an external app by deeplink, handles collect, loads a web fragment or ends with an error, and a
 * Finished state returns a result intent to the caller. deeplinkLaunched and the view model's
 * lastResponse are written to saved state so a recreated activity neither calls the API nor
 * launches the app a second time. Every finish in this class goes through finishWithResult, which
 * records an event before setResult and finish.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import web.payment.WebPaymentActivity
import com.valdano.intent.sdk.R
import lorrelio.EventBatchingManager
import core.ObjectFactory
import lorrelio.UpiBridge
import app.flow.FlowVersion
import logging.Logger
import model.UpiAppResponse
import vallatix.BaseEvent
import app.model.ResultModel
import state.PgApiResult
import state.PgState
import util.UrlValidator
import app.payment.viewmodel.BasePaymentViewModel
import app.payment.viewmodel.PgSdkViewModel
import app.payment.viewmodel.PgV2ViewModel
import alnetor.WebFragment

class B2bPgActivity : WebPaymentActivity() {
    /**
     * Assigned in onCreate only when the flow key is present. Every other method reads it without
     * checking.
     */
    private lateinit var b2BPgBaseViewModel: BasePaymentViewModel
    /**
     * Becomes true once the external app is launched. It is saved and restored so that a replayed
     * OpenApp result after recreation does not launch the app again.
     */
    private var deeplinkLaunched = false

    /**
     * Registered when the activity is constructed, as the Activity Result API requires
     * registration before the activity starts. Results from the launched UPI app arrive in
     * handleUpiAppResult.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ::handleUpiAppResult
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val flowVersionString = intent?.getStringExtra("KEY_B2B_PG_FLOW")
        // Without the flow key no view model can be built, so the activity ends at once with an
        // internal error code and skips the rest of onCreate.
        if (flowVersionString != null) {
            val data = intent.extras
            Logger.debug(TAG, "init pg vm of flow $flowVersionString")
            val flowVersion = FlowVersion.parse(flowVersionString)
            if (!::b2BPgBaseViewModel.isInitialized) {
                // A parsed version of 1 selects PgSdkViewModel and any other value selects
                // PgV2ViewModel. ViewModelProvider returns the retained instance after recreation,
                // so the factory and intent extras only matter on first creation.
                b2BPgBaseViewModel = when (flowVersion) {
                    1 -> ViewModelProvider(
                        this,
                        PgSdkViewModel.PgSdkViewModelFactory(objectFactory, data)
                    ).get(PgSdkViewModel::class.java)

                    else -> ViewModelProvider(
                        this,
                        PgV2ViewModel.PgV2ViewModelFactory(objectFactory, data)
                    ).get(PgV2ViewModel::class.java)
                }
            }
        } else {
            Logger.w(TAG, "KEY_B2B_PG_FLOW key not found in intent extras")
            finishWithError("ERROR_SDK_INTERNAL_ERROR_NO_PG_VM", null)
            return
        }

        // The intent value is the default. A saved state bundle overrides it, but getString with a
        // default keeps the intent value when the saved key is absent.
        var existingResponse = intent.getStringExtra(PAY_API_RESPONSE_KEY)

        savedInstanceState?.let {
            deeplinkLaunched = it.getBoolean(LAUNCHED_DEEPLINK, false)
            existingResponse = it.getString(PAY_API_RESPONSE_KEY, existingResponse)
        }

        // The spinner is shown before either path starts and is hidden only when the view model
        // posts false.
        b2BPgBaseViewModel.loadingLiveData.postValue(true)
        b2BPgBaseViewModel.lastResponse = existingResponse
        // A non-blank response skips the network. For example, after a rotation the saved response
        // is fed straight to onSuccess.
        if (!existingResponse.isNullOrBlank()) {
            Logger.debug("PgBaseVm", "PAY API response detected, not making API call")
            b2BPgBaseViewModel.onSuccess(existingResponse!!)
        } else {
            Logger.debug("PgBaseVm", "starting PG API call")
            b2BPgBaseViewModel.startApiCall()
        }

        // The observers are attached after the work starts. LiveData keeps its latest value and
        // delivers it once the activity is active, so a result posted before this point still
        // reaches the handler.
        b2BPgBaseViewModel.resultLiveData.observe(this, ::handleApiResponse)
        b2BPgBaseViewModel.loadingLiveData.observe(this, ::setProgressVisible)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(LAUNCHED_DEEPLINK, deeplinkLaunched)
        // Only a non-blank response is saved, so a blank one leads to a fresh API call after
        // recreation.
        val lastResponse = b2BPgBaseViewModel.lastResponse.takeIf { !it.isNullOrBlank() }
        if (lastResponse != null) {
            outState.putString(PAY_API_RESPONSE_KEY, lastResponse)
        }
    }

    /**
     * Parses the web page's JSON result into a ResultModel. A statusCode of USER_CANCEL is
     * replaced by a USER_CANCEL event JSON marked as cancelled. Any other or unparsable result is
     * passed through unchanged as not cancelled.
     */
    override fun handleWebViewResult(result: String?) {
        val webViewResult = BaseEvent.fromJsonString(
            result, b2BPgBaseViewModel.objectFactory, ResultModel::class.java
        )

        var res: PgState.Finished? = null

        if (webViewResult != null) {
            val statusCode = webViewResult["statusCode"]
            if (statusCode != null) {
                // the status code is compared as a literal value
                if ((statusCode as String) == "USER_CANCEL") {
                    res = PgState.Finished(
                        b2BPgBaseViewModel.objectFactory.baseEvent("USER_CANCEL")?.toJsonString(),
                        true,
                        null
                    )
                }
            }
        }

        // Covers a null parse, a missing statusCode and any status other than USER_CANCEL.
        if (res == null) {
            res = PgState.Finished(result, false, null)
        }
        // The observer turns this Finished state into RESULT_CANCELED or RESULT_OK and finishes
        // the activity.
        b2BPgBaseViewModel.resultLiveData.postValue(res)

        val webviewResultMapObj = mapOf(
            "webViewResult" to result,
        )
        // Event logging is best effort. Any exception is only logged and never changes the result
        // already posted.
        try {
            val eventManager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
            eventManager
                .createEvent("B2B_PG_WEB_VIEW_RESULT")
                .apply {
                    webviewResultMapObj.forEach { (key, value) ->
                        put(key, value)
                    }
                }.also {
                    eventManager.saveEvent(it)
                }
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event", e)
        }
    }

    /**
     * Dispatches each observed state. An ApiResponse decides the next step, and a Finished state
     * ends the activity with its result.
     */
    private fun handleApiResponse(result: PgState) {
        if (result is PgState.ApiResponse) {
            when (val respObj = result.response) {

                is PgApiResult.ApiError -> {
                    // The API error message is returned to the caller as the error result.
                    finishWithError("ERROR_B2B_API_RETURNED_ERROR", respObj.message)
                    return
                }
                is PgApiResult.ParseError -> {
                    // The raw unparsed body is returned so the caller can see what failed to
                    // parse.
                    finishWithError("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", respObj.raw)
                    return
                }
                is PgApiResult.OpenApp -> {
                    //  we have the app to open, open it and get out
                    val intentUri = Uri.parse(respObj.intentUri)
                    val pkg = respObj.packageName
                    if (pkg.isNullOrBlank()) {
                        BasePaymentViewModel.sendIntentOpenFailed(intentUri.toString(), pkg, "TARGET_APP_PACKAGE_NAME_NULL")
                        Logger.debug(TAG, "Target app package name is null")
                        finishWithError("ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL", null)
                    } else if (deeplinkLaunched) {
                        Logger.debug(TAG, "app intent was already launched")
                        return
                    }
                    // setPackage restricts the deeplink to the named app, so no chooser or other
                    // UPI app can handle it.
                    val intent = Intent(Intent.ACTION_VIEW, intentUri).setPackage(pkg)
                    // An activity that is already finishing cannot start another one for a result.
                    if (isFinishing) {
                        Logger.debug(TAG, "activity is finishing, cannot launch intent")
                        return
                    }
                    // A null result means no activity in that package can handle the URI, which
                    // falls through to the not-found error below.
                    if (intent.resolveActivity(packageManager) != null) {
                        // An empty string is sent when no application context is set.
                        val merchantAppId = ObjectFactory.appContext?.packageName ?: ""

                        val eventMap = mapOf(
                            "intentUri" to intentUri.toString(),
                            "targetPackageName" to pkg,
                            "merchantAppId" to merchantAppId,
                        )
                        try {
                            val eventManager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
                            eventManager
                                .createEvent("B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS")
                                .apply {
                                    eventMap.forEach { (key, value) ->
                                        put(key, value)
                                    }
                                }.also {
                                    eventManager.saveEvent(it)
                                }
                        } catch (e: Exception) {
                            Logger.error("EventDebug", "error in send event", e)
                        }

                        Logger.debug(TAG, "starting app $pkg")
                        resultLauncher.launch(intent)
                        // Set after launch and kept across recreation by onSaveInstanceState.
                        deeplinkLaunched = true
                        return
                    }
                    Logger.debug(TAG, "$pkg cannot resolve intent")
                    BasePaymentViewModel.sendIntentOpenFailed(intentUri.toString(), pkg, "INTENT_RESOLVE_ACTIVITY_NULL")
                    finishWithError("ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME", null)
                }
                // Collect needs no app or page. Setting a Finished "OK" state, not cancelled,
                // re-enters this handler through the observer and ends with RESULT_OK.
                PgApiResult.Collect -> {
                    try {
                        val eventManager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
                        eventManager
                            .createEvent("B2B_PG_HANDLE_COLLECT")
                            .also {
                                eventManager.saveEvent(it)
                            }
                    } catch (e: Exception) {
                        Logger.error("EventDebug", "error in send event", e)
                    }
                    // value is set directly rather than posted, because this runs inside the
                    // main-thread observer.
                    b2BPgBaseViewModel.resultLiveData.value =
                        PgState.Finished(
                        "OK",
                        false,
                        null
                    )
                }
                is PgApiResult.OpenWebView -> {
                    val url = respObj.url
                    val merchantAppId = ObjectFactory.appContext?.packageName ?: ""

                    val eventMap = mapOf(
                        "url" to url,
                        "merchantAppId" to merchantAppId,
                    )
                    // The event is recorded before validation, so rejected URLs are logged too.
                    try {
                        val eventManager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
                        eventManager
                            .createEvent("B2B_PG_WEBVIEW_OPENING_STARTED")
                            .apply {
                                eventMap.forEach { (key, value) ->
                                    put(key, value)
                                }
                            }.also {
                                eventManager.saveEvent(it)
                            }
                    } catch (e: Exception) {
                        Logger.error("EventDebug", "error in send event", e)
                    }

                    // A blank or unsupported URL ends the flow, and the URL itself is returned as
                    // the error result.
                    if (url.isBlank() || !UrlValidator.isSupported(url)) {
                        finishWithError("ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR", url)
                        return
                    }
                    Logger.debug(TAG, "opening in wv")
                    // The spinner is hidden because the web fragment takes over the container.
                    findViewById<View>(R.id.progressBar).visibility = View.GONE
                    // Replaces whatever is in the core container with a WebFragment that receives
                    // the URL and this activity's object factory.
                    supportFragmentManager
                        .beginTransaction()
                        .replace(
                            findViewById<FragmentContainerView>(R.id.fragment_container_core_view).id,
                            WebFragment().apply {
                                arguments = Bundle().apply {
                                    putString("URL", url)
                                    putParcelable("data_factory", this@B2bPgActivity.objectFactory)
                                }
                            }
                        )
                        .commit()
                }
            }
        } else if (result is PgState.Finished) {
            // The result string goes under RESULT_KEY, and any extras are merged into the same
            // intent.
            val res = result.result
            val intent = Intent().apply {
                putExtra(RESULT_KEY, res)
                if (result.extras != null) {
                    putExtras(result.extras)
                }
            }
            Logger.debug(TAG, "exiting, was cancelled = ${result.cancelled}, $RESULT_KEY = $res")
            // A cancelled flag of false or null both count as success.
            if (result.cancelled == true) {
                finishWithResult(RESULT_CANCELED, intent)
                return
            }
            finishWithResult(RESULT_OK, intent)
        }
    }

    private fun setProgressVisible(visible: Boolean?) {
        // A null loading value leaves the spinner unchanged.
        visible?.let {
            findViewById<View>(R.id.progressBar).visibility =
                if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Converts the UPI app's reply into a Finished state. RESULT_CANCELED marks the state as
     * user-cancelled, whatever data came back.
     */
    private fun handleUpiAppResult(result: ActivityResult) {
        val userCanceled = result.resultCode == RESULT_CANCELED
        val response =
            UpiAppResponse.fromIntent(result.data)
        val failedEvent = b2BPgBaseViewModel.objectFactory.baseEvent("FAILED")
        // If the reply cannot be read, a FAILED event JSON takes its place, so the merchant still
        // receives a result string.
        val res = response?.toString() ?: failedEvent?.toJsonString()

        // Read from the view model for the event only; it does not affect the result.
        val targetPackageName = b2BPgBaseViewModel.openIntentWithApp
        val eventMap = mapOf(
            "response" to res,
            "isUserCancelled" to userCanceled,
            "targetPackageName" to targetPackageName,
        )

        try {
            val eventManager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
            eventManager
                .createEvent("B2B_PG_UPI_APP_RETURNED_RESULT")
                .apply {
                    eventMap.forEach { (key, value) ->
                        put(key, value)
                    }
                }.also {
                    eventManager.saveEvent(it)
                }
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event", e)
        }

        // Activity result callbacks run on the main thread, so value is set directly. The observer
        // then finishes the activity.
        b2BPgBaseViewModel.resultLiveData.value =
            PgState.Finished(
                res, userCanceled, null
            )
    }

    /**
     * Always reports RESULT_CANCELED. The error code is always included, and the error result is
     * added only when it is not null.
     */
    private fun finishWithError(errorCode: String, errorResult: String?) {
        val intent = Intent().apply {
            putExtra("key_error_code", errorCode)
            if (errorResult != null) {
                putExtra("key_error_result", errorResult)
            }
        }
        finishWithResult(RESULT_CANCELED, intent)
    }

    /**
     * Records the result code and a string form of the intent extras before setResult and finish.
     * A failure to log does not stop the activity from finishing.
     */
    private fun finishWithResult(resultCode: Int, intent: Intent) {

        val eventMap = mapOf(
            "resultCode" to resultCode.toString(),
            "intentExtras" to (intent.extras?.toString() ?: ""),
        )
        try {
            val eventManager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
            eventManager
                .createEvent("B2B_PG_MERCHANT_RESULT_SENT")
                .apply {
                    eventMap.forEach { (key, value) ->
                        put(key, value)
                    }
                }.also {
                    eventManager.saveEvent(it)
                }
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event", e)
        }
        setResult(resultCode, intent)
        finish()
    }

    companion object {
        private val TAG = "PgActivity"
        private const val LAUNCHED_DEEPLINK = "deeplink_launched"
        /**
         * Used both as the launching intent extra and as the saved state key for the pay API
         * response.
         */
        private const val PAY_API_RESPONSE_KEY = "B2B_PG_Response"
        /**
         * The extra key under which the caller receives the transaction result string.
         */
        private const val RESULT_KEY = "key_txn_result"
    }
}
