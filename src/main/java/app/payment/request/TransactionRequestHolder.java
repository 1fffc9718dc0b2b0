/*
 * Empty class binding PaymentRequests to the non-primitive TransactionRequest model, with no
 * members of its own.
 */
package app.payment.request;

import com.valdano.intent.sdk.api.models.transaction.TransactionRequest;

import payment.PaymentRequests;

public final class TransactionRequestHolder implements PaymentRequests<TransactionRequest> {

}
