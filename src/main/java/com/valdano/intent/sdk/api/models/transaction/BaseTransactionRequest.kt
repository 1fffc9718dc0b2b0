package com.valdano.intent.sdk.api.models.transaction

//Base object for holding data for all transaction requests
abstract class BaseTransactionRequest(open val orderId: String, open val token: String) {
    var headers: Map<String, String> = mutableMapOf()

    override fun toString(): String {
        // Only orderId is printed, so token and headers stay out of logs built from toString.
        return "orderId = $orderId"
    }
}
