package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class UpiCollectPaymentMode(
    val details: UpiCollectDetails,
    val message: String? = null
) : PaymentMode(B2bPgPaymentModeType.UPI_COLLECT) {
    override val jsonRepresentation: JSONObject
        get() {
        // Builds on the base object so the payment mode type comes first, then adds the collect
        // details to it.
        val json = super.jsonRepresentation
        json.put("details", details.jsonRepresentation)
        // JSONObject.put with a null value removes the key, so a null message is left out of the
        // JSON rather than sent as null.
        json.put("message", message)
        return json
    }


    companion object
}
