/*
 * Holds a transaction request: the order id and token go to the base request, alongside raw
 * request JSON and an optional target app package name.
 */
package com.valdano.intent.sdk.api.models.transaction.primitive

import android.os.Parcelable
import com.valdano.intent.sdk.api.models.transaction.BaseTransactionRequest
import kotlinx.parcelize.Parcelize

@Parcelize
class TransactionRequest(
    override val orderId: String,
    override val token: String,
    val requestJSON: String,
    val targetAppPackageName: String? = null
) : BaseTransactionRequest(orderId, token), Parcelable {
    /**
     * Puts this class's fields first, followed by the base class's own text.
     */
    override fun toString(): String {
        return "targetAppPackageName = $targetAppPackageName" +
                " | requestJSON = $requestJSON" + " | " + super.toString()
    }

}
