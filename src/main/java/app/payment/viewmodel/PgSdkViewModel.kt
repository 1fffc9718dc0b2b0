/*
 * Starts a B2B PG payment through ApiHelper with this ViewModel as the ResponseListener, and sends
 * error results on to the base onFailure. parseResponse maps the LoadEvent JSON's
 * data.instrumentResponse to Collect, OpenApp or OpenWebView, and anything else to ParseError.
 * PgSdkViewModelFactory builds the ViewModel from the ObjectFactory and the bundle.
 */
package app.payment.viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import state.PgApiResult
import core.ObjectFactory
import vallatix.BaseEvent
import pelravik.ResponseListener
import vallatix.LoadEvent
import com.valdano.intent.sdk.api.B2BPGRequest
import org.json.JSONObject

class PgSdkViewModel(
    objectFactory: ObjectFactory, bundle: Bundle?
) : BasePaymentViewModel(objectFactory, bundle), ResponseListener {

    /**
     * Null when the bundle or the key is missing; it is passed to startPayment unchanged.
     */
    val request = bundle?.getParcelable<B2BPGRequest>("request")

    override fun startApiCall() {
        super.startApiCall()
        // This ViewModel is the listener, so results come back through onSuccess and
        // onError.
        apiHelper.startPayment(request, sdkContext, this)
    }

    override fun onError(response: String?, errorCode: Int) {
        onFailure(response, errorCode)
    }

    override fun parseResponse(response: String?): PgApiResult {
        val loadEvent = BaseEvent.fromJsonString(response, objectFactory, LoadEvent::class.java)
            ?: return PgApiResult.ParseError(response)
        // Only an explicit false rejects the body here; a null success flag falls through to the
        // instrument checks.
        if (loadEvent.get("success") as Boolean? == false) return PgApiResult.ParseError(response)

        // Missing "data" or "instrumentResponse" leaves this null, and every later lookup then
        // yields null, ending in ParseError.
        val instrumentResponse =
            BaseEvent.getOrNull(loadEvent.get("data") as JSONObject?, "instrumentResponse") as JSONObject?

        return when {
            (BaseEvent.getOrNull(instrumentResponse, "type") as String?).equals("UPI_COLLECT", true) -> {
                // Checked first and without regard to case, so a type of "upi_collect" gives
                // Collect even when an intentUrl is also present.
                PgApiResult.Collect
            }

            // An intent URL takes priority over redirectInfo.url, so when both are set the result
            // is OpenApp. The target package is openIntentWithApp, or empty when none was given.
            !(BaseEvent.getOrNull(instrumentResponse, "intentUrl") as String?).isNullOrBlank() -> {
                PgApiResult.OpenApp(
                    BaseEvent.getOrNull(instrumentResponse, "intentUrl") as String? ?: "",
                    openIntentWithApp.orEmpty()
                )
            }

            // Reached only when there is no intent URL; a missing redirectInfo object makes the
            // inner lookup null, and the check fails.
            !(BaseEvent.getOrNull(
                BaseEvent.getOrNull(instrumentResponse, "redirectInfo") as JSONObject?, "url"
            ) as String?).isNullOrBlank() -> {
                val redirectUrl = BaseEvent.getOrNull(
                    BaseEvent.getOrNull(instrumentResponse, "redirectInfo") as JSONObject?, "url"
                ) as String?
                PgApiResult.OpenWebView(redirectUrl ?: "")
            }

            else -> PgApiResult.ParseError(response)
        }
    }

    class PgSdkViewModelFactory(
        val objectFactory: ObjectFactory, val bundle: Bundle?
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is never consulted, so every request gets a PgSdkViewModel; this is why
            // the unchecked cast warning is suppressed.
            return PgSdkViewModel(objectFactory, bundle) as T
        }
    }
}
