/*
 * Parcelable request that carries the order id, token and chosen payment mode used to start the
 * transaction flow.
 */
package com.valdano.intent.sdk.api.models.transaction

import android.os.Parcelable
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode
import kotlinx.parcelize.Parcelize

//Object holding data for all requests for launching transaction flow
@Parcelize
class TransactionRequest(override val orderId: String, override val token: String, val paymentMode: PaymentMode) :
    BaseTransactionRequest(orderId, token), Parcelable {

    /**
     * Prefixes the mode's type name to the base text, giving for example "paymentMode =
     * NET_BANKING | orderId = A1".
     */
    override fun toString(): String {
        return "paymentMode = ${paymentMode.type} | ${super.toString()}"
    }
}
