/*
 * Enumerates user validity statuses backed by strings; the companion maps true to "VALID" and
 * false to "INVALID", never UNKNOWN.
 */
package com.valdano.intent.sdk.api

@MerchantAPI
enum class UserValidityStatus(val value: String) {
    VALID("VALID"),
    INVALID("INVALID"),
    UNKNOWN("UNKNOWN");

    companion object {
        fun getValidityStatus(status: Boolean) = when (status) {
            true -> VALID.value
            false -> INVALID.value
        }
    }
}
