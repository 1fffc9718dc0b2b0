/*
 * Receives OTP page events from JavaScript through methods exposed to a WebView, and forwards them
 * to a callback. The factory must call init first, because init reads the callback from the
 * bundle's EazyOTPBridgeHandlerCallback entry. Until then, or if the bundle lacks that entry,
 * every event is only logged. The class reports caching as allowed.
 */
package com.valdano.intent.sdk.eazyOtp.bridges

import android.webkit.JavascriptInterface
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import app.logging.EazyOtpBridgeCallback
import core.ObjectFactory
import core.ObjectFactory.InitializationBundle
import logging.Logger

class EazyOTPBridgeHandler : ObjectFactoryInitializationStrategy {
    @JvmField
    var bridgeCallback: EazyOtpBridgeCallback? = null

    @JavascriptInterface
    fun onJSElementsDetected(
        selectedTextBoxJs: String?,
        selectedSubmitJs: String?,
        selectedResendJs: String?
    ) {
        Logger.debug(
            TAG,
            "onJSElementsDetected: selectedTextBoxJs - $selectedTextBoxJs, selectedSubmitJs - $selectedSubmitJs, selectedResendJs - $selectedResendJs"
        )
        // Reading the field once means the null check and the call use the same reference, because
        // WebView calls these methods on a background thread.
        val callback = bridgeCallback
        // The event is dropped if the text box or submit selector is missing, but the resend
        // selector may be null.
        if (selectedTextBoxJs != null && selectedSubmitJs != null && callback != null) {
            callback.onOtpFieldsSelected(selectedTextBoxJs, selectedSubmitJs, selectedResendJs)
        }
    }

    @JavascriptInterface
    fun onOtpSubmitted(error: String?) {
        Logger.debug(TAG, "onOtpSubmitted $error")
        val callback = bridgeCallback
        if (error != null && callback != null) {
            callback.onOtpSubmitted(error)
        }
    }

    @JavascriptInterface
    fun onOtpResend(error: String?) {
        Logger.debug(TAG, "onOtpResend $error")
        val callback = bridgeCallback
        if (error != null && callback != null) {
            callback.onOtpResend(error)
        }
    }

    override fun init(
        objectFactory: ObjectFactory,
        initializationBundle: InitializationBundle?
    ) {
        bridgeCallback = initializationBundle?.get<EazyOtpBridgeCallback?>("EazyOTPBridgeHandlerCallback", null)
    }

    override fun isCachingAllowed(): Boolean = true

    companion object {
        const val TAG = "EazyOTPBridgeHandler"
    }
}
