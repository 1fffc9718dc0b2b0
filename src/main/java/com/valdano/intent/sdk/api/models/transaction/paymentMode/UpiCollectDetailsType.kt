package com.valdano.intent.sdk.api.models.transaction.paymentMode

// Object containing all supported UPI collect modes
enum class UpiCollectDetailsType {
    /**
     * Names are sent as-is in JSON, so renaming changes the wire value.
     */
    VPA,
    PHONE_NUMBER
}
