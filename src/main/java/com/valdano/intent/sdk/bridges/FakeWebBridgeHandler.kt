/*
 * Exposes one empty method to WebView JavaScript and holds two string tag constants.
 */
package com.valdano.intent.sdk.bridges

import android.webkit.JavascriptInterface

class FakeWebBridgeHandler {

    companion object {
        const val SMS_MANAGER_TAG = "SMSManager"
        const val PERMISSION_MANAGER_TAG = "PermissionManager"
    }

    /**
     * The annotation lets page scripts call this method, and the call does nothing.
     */
    @JavascriptInterface
    fun fakeMethod() {
    }
}
