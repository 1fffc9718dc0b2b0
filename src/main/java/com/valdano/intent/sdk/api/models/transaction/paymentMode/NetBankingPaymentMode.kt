package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize
import org.json.JSONObject

//Object containing all values required to make a Netbanking transaction
@Parcelize
data class NetBankingPaymentMode(val bankId: String) : PaymentMode(B2bPgPaymentModeType.NET_BANKING) {
    /**
     * Extends the base JSON, so the result holds both "type" = NET_BANKING and "bankId".
     */
    override val jsonRepresentation: JSONObject
        get() = super.jsonRepresentation.apply {
            put("bankId", bankId)
        }

    companion object
}
