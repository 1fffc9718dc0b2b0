/*
 * Callback that delivers one nullable string result through onResponse.
 */
package com.valdano.intent.sdk.api

interface RequestCallback {
    fun onResponse(result: String?)
}
