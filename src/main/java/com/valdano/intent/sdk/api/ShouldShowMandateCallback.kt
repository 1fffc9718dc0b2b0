/*
 * Callback that delivers single and recurring mandate support together.
 */
package com.valdano.intent.sdk.api

interface ShouldShowMandateCallback {
    fun onResponse(shouldShowMandateCallbackResult: ShouldShowMandateCallbackResult)
}
