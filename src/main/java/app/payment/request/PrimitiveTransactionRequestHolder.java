package app.payment.request;

import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest;

/**
 * Holds a request of the primitive TransactionRequest type.
 */
public final class PrimitiveTransactionRequestHolder implements RequestHolder<TransactionRequest> {

}
