/*
 * Exposes two JavaScript-callable methods that post their arguments to the BridgeCallback on the
 * main thread's handler. The callback comes from the bundle passed to init under "bridgeCallback";
 * with no bundle or no such key it stays null and calls are dropped.
 */
package com.valdano.intent.sdk.bridges

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import app.events.BridgeCallback
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.ObjectFactory
import core.ObjectFactory.InitializationBundle

/** The page's "NativeSDK": hands its calls to the activity ("bridgeCallback") on the main thread. */
class BridgeHandler : ObjectFactoryInitializationStrategy {
    var bridgeCallback: BridgeCallback? = null
    /**
     * JavaScript interface methods run on a WebView background thread, so each call is posted here
     * before the callback is touched.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun startWebIntent(context: String?, intentUrl: String, packageName: String?, callback: String?) {
        mainHandler.post { bridgeCallback?.startWebIntent(context, intentUrl, packageName, callback) }
    }

    @JavascriptInterface
    fun handleWebViewResult(result: String?) {
        mainHandler.post { bridgeCallback?.handleWebViewResult(result) }
    }

    override fun init(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {
        bridgeCallback = initializationBundle?.get<BridgeCallback?>("bridgeCallback", null)
    }

    /**
     * Not cached, so each get makes a handler tied to the bundle given in that call.
     */
    override fun isCachingAllowed(): Boolean = false
}
