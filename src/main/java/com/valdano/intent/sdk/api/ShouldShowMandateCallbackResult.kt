/*
 * Immutable pair of mandate-support flags; as a data class, it gets value equality.
 */
package com.valdano.intent.sdk.api

data class ShouldShowMandateCallbackResult(
    val isSingleMandateSupported : Boolean,
    val isRecurringMandateSupported : Boolean
)
