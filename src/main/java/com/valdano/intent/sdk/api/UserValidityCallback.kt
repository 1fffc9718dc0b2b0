/*
 * Single-method callback that delivers a user's validity status as a string.
 */
package com.valdano.intent.sdk.api

@MerchantAPI
interface UserValidityCallback {
    fun onResponse(phonePeUserStatus: String)
}
