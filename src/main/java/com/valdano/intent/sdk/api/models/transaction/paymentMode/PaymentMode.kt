package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable
import androidx.annotation.CallSuper
import org.json.JSONObject

//Base object holding data for all possible payment mode objects
sealed class PaymentMode(val type: B2bPgPaymentModeType) : Parcelable {

    /**
     * Subclasses must start from super so the "type" key is always present.
     */
    open val jsonRepresentation: JSONObject
        /**
         * Overrides that skip super would drop "type" from the JSON.
         */
        @CallSuper
        get() = JSONObject().apply {
            put(TYPE, type.name)
        }

    companion object {
        const val TYPE = "type"
    }
}
