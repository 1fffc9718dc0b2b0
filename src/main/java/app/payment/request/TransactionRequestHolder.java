package app.payment.request;

import com.valdano.intent.sdk.api.models.transaction.TransactionRequest;

/**
 * Holds a request of the standard TransactionRequest type.
 */
public final class TransactionRequestHolder implements RequestHolder<TransactionRequest> {

}
