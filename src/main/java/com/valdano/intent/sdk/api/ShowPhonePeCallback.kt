/*
 * Callback that reports a single boolean decision through onResponse.
 */
package com.valdano.intent.sdk.api

interface ShowPhonePeCallback {
    fun onResponse(show: Boolean)
}
