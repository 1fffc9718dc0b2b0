/*
 * Runs the V2 payment call itself. startApiCall launches a coroutine on the IO dispatcher that
 * posts the request through PaymentSdkApi, then hands the body to the base onSuccess or onFailure
 * depending on isSuccess. The coroutine runs in a scope tied to job, which onCleared cancels.
 * parseResponse reads the flat paymentModeType, intentUrl and redirectUrl fields of a
 * PaymentRequest parsed from the body.
 */
package app.payment.viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import state.PgApiResult
import core.ObjectFactory
import app.device.DeviceInfo
import app.device.PaymentRequest
import app.flow.B2bPgV2RequestInternal
import logging.Logger
import vallatix.BaseEvent
import app.payment.sdk.PaymentSdkApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PgV2ViewModel(
    objectFactory: ObjectFactory, bundle: Bundle?
) : BasePaymentViewModel(objectFactory, bundle) {

    /**
     * Construction requires a "request" parcelable in the bundle; a null bundle or a missing key
     * throws a NullPointerException here.
     */
    val request: B2bPgV2RequestInternal =
        bundle?.getParcelable<B2bPgV2RequestInternal>("request")!!

    val job = Job()
    /**
     * Main is only the default dispatcher; startApiCall overrides it with IO, so onSuccess and
     * onFailure run off the main thread.
     */
    val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onCleared() {
        super.onCleared()
        // Cancelling job cancels the coroutines launched in scope once the ViewModel is discarded.
        job.cancel()
    }

    override fun startApiCall() {
        super.startApiCall()
        scope.launch(Dispatchers.IO) {
            Logger.info("APIHelperV2", "starting pg payment api call")

            val response = PaymentSdkApi.postSdkPayment(objectFactory, request, DeviceInfo.instance)

            if (response.isSuccess) {
                Logger.info("PgV2Vm", "api call success")
                onSuccess(response.responseBody)
            } else {
                Logger.info("PgV2Vm", "api call failure")
                // The response code is passed along on failure; the base class still replaces the
                // body with the offline message when there is no network.
                onFailure(response.responseBody, response.responseCode)
            }
        }
    }

    override fun parseResponse(response: String?): PgApiResult {
        // Unparseable or null JSON yields ParseError carrying the raw text.
        val responseData =
            BaseEvent.fromJsonString(response, objectFactory, PaymentRequest::class.java)
                ?: return PgApiResult.ParseError(response)

        // Checks run in the same order as in the SDK variant: UPI_COLLECT first, matched without
        // regard to case, then intentUrl, then redirectUrl.
        return when {
            (responseData.get("paymentModeType") as String?).equals("UPI_COLLECT", true) -> {
                PgApiResult.Collect
            }

            !(responseData.get("intentUrl") as String?).isNullOrBlank() -> {
                PgApiResult.OpenApp(
                    responseData.get("intentUrl") as String? ?: "", openIntentWithApp.orEmpty()
                )
            }

            // Only a non-blank redirectUrl opens the web view; a blank or missing value falls
            // through to ParseError.
            !(responseData.get("redirectUrl") as String?).isNullOrBlank() -> {
                PgApiResult.OpenWebView(responseData.get("redirectUrl") as String? ?: "")
            }

            else -> PgApiResult.ParseError(response)
        }
    }

    class PgV2ViewModelFactory(
        val objectFactory: ObjectFactory, val bundle: Bundle?
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is never consulted, so every request gets a PgV2ViewModel built from the
            // stored bundle.
            return PgV2ViewModel(objectFactory, bundle) as T
        }
    }
}
