/*
 * Models a UPI intent payment mode; its JSON is the base payment mode object with the target app
 * added under "targetApp".
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class UpiIntentPaymentMode(
    val targetApp: String
) : PaymentMode(B2bPgPaymentModeType.UPI_INTENT) {
    override val jsonRepresentation: JSONObject
        get() {
        val json = super.jsonRepresentation
        json.put("targetApp", targetApp)
        return json
    }

    companion object
}
