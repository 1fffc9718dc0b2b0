package adjic

/** Why the wallet app's MerchantService gave no answer. */
enum class FailureReason {
    MERCHANT_NOT_SIGNED,
    /**
     * BindRequest reports this when the service threw or disconnected before answering.
     */
    CLIENT_DIED
}
