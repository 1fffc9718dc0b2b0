/*
 * Gives payment screens one shared result path. A subclass overrides startApiCall, calls super
 * first so the start event is logged, and then sends its outcome to onSuccess or onFailure.
 * onSuccess keeps the raw body and asks the subclass's parseResponse for a PgApiResult, while
 * onFailure builds an ApiError. Both post the result wrapped in PgState.ApiResponse on
 * resultLiveData and set loadingLiveData to false. Each step also records an analytics event
 * through the companion's logEvent, which catches its own errors.
 */
package app.payment.viewmodel

import android.net.ConnectivityManager
import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.api.ApiHelper
import lorrelio.EventBatchingManager
import core.ObjectFactory
import lorrelio.UpiBridge
import logging.Logger
import app.model.SdkContext
import state.PgApiResult
import state.PgState

/**
 * Base for payment screens: subclasses start the call and parse the raw success body, and this
 * class turns success or failure into one PgState on resultLiveData.
 */
abstract class BasePaymentViewModel(
    val objectFactory: ObjectFactory, bundle: Bundle?
) : ViewModel() {

    /**
     * Resolved once at construction; PgSdkViewModel starts its payment through this helper.
     */
    val apiHelper: ApiHelper = objectFactory.get(ApiHelper::class.java)

    /**
     * Both values come from the optional bundle, so a null bundle or a missing key leaves them
     * null; the subclasses turn a null openIntentWithApp into an empty string.
     */
    val openIntentWithApp: String? = bundle?.getString("openIntentWithApp")
    val sdkContext: SdkContext? = bundle?.getParcelable("sdk_context")

    var lastResponse: String? = null

    val resultLiveData: MutableLiveData<PgState> = MutableLiveData()
    val loadingLiveData: MutableLiveData<Boolean> = MutableLiveData(false)

    @CallSuper
    open fun startApiCall() {
        sendApiCallStarted()
    }

    abstract fun parseResponse(response: String?): PgApiResult

    fun onSuccess(response: String?) {
        // Stored before parsing so the raw body stays available even if parsing yields ParseError.
        lastResponse = response
        sendApiCallSuccess()
        // postValue is used because PgV2ViewModel calls this from an IO coroutine; the parsed
        // result is posted even when it is a ParseError.
        resultLiveData.postValue(PgState.ApiResponse(parseResponse(lastResponse)))
        loadingLiveData.postValue(false)
    }

    fun onFailure(response: String?, errorCode: Int) {
        val activeNetworkInfo =
            (ObjectFactory.appContext.getSystemService("connectivity") as ConnectivityManager)
                .activeNetworkInfo
        val isNetworkConnected =
            activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
        // Connectivity is checked first, so being offline overrides the server body: offline gives
        // "Network unavailable.", and online with a null body and code 500 gives "Something went
        // wrong: 500".
        val errorMessage = if (!isNetworkConnected) {
            "Network unavailable."
        } else {
            response ?: "Something went wrong: $errorCode"
        }
        sendApiCallFailure(errorMessage, errorCode)
        resultLiveData.postValue(
            PgState.ApiResponse(PgApiResult.ApiError(errorMessage, errorCode))
        )
        loadingLiveData.postValue(false)
    }

    private fun sendApiCallStarted() {
        logEvent("B2B_PG_API_CALL_STARTED")
    }

    private fun sendApiCallSuccess() {
        logEvent("B2B_PG_API_CALL_SUCCESS")
    }

    private fun sendApiCallFailure(failureReason: String, responseCode: Int) {
        logEvent(
            "B2B_PG_API_CALL_FAILED",
            mapOf("responseCode" to responseCode.toString(), "error" to failureReason)
        )
    }

    companion object {

        /**
         * Lives in the companion so callers can log a failed app launch without a ViewModel
         * instance; a null URI or package name is put into the event as given.
         */
        fun sendIntentOpenFailed(
            intentUri: String?, targetPackageName: String?, failureReason: String
        ) {
            logEvent(
                "B2B_PG_OPEN_APP_FOR_INTENT_FAILED",
                mapOf(
                    "intentUri" to intentUri,
                    "targetPackageName" to targetPackageName,
                    "failureReason" to failureReason
                )
            )
        }

        // Builds an analytics event with the given parameters and sends it; failures are only logged.
        private fun logEvent(eventName: String, params: Map<String, Any?>? = null) {
            try {
                // Looked up through UpiBridge's factory because the companion has no instance
                // objectFactory.
                val analyticsManager =
                    UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
                val event = analyticsManager.createEvent(eventName)
                params?.forEach { (key, value) -> event.put(key, value) }
                analyticsManager.saveEvent(event)
            } catch (e: Exception) {
                Logger.error("EventDebug", "error in send event", e)
            }
        }
    }
}
