/*
 * Empty class binding PaymentRequests to the primitive TransactionRequest model; it declares no
 * members.
 */
package app.payment.request;

import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest;

import payment.PaymentRequests;

public final class PrimitiveTransactionRequestHolder implements PaymentRequests<TransactionRequest> {

}
