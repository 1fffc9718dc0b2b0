package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class UpiIntentPaymentMode(
    val targetApp: String
) : PaymentMode(B2bPgPaymentModeType.UPI_INTENT) {
    companion object

    override fun getJsonRepresentation(): JSONObject {
        val json = super.getJsonRepresentation()
        json.put("targetApp", targetApp)
        return json
    }
}
