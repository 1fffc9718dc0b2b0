/*
 * Keeps the string values the page sets by key in memory, through two JavaScript-callable methods;
 * a key never set gives null. Each instance has its own map, since the factory doesn't cache it.
 */
package com.valdano.intent.sdk.bridges

import android.webkit.JavascriptInterface
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.ObjectFactory
import core.ObjectFactory.InitializationBundle
import java.util.concurrent.ConcurrentHashMap

/** The page's "NativeStore": values the page keeps while the checkout is open. */
class DataStore : ObjectFactoryInitializationStrategy {
    /**
     * A concurrent map, because the page's calls arrive on the WebView's bridge thread rather than
     * the main one.
     */
    private val values = ConcurrentHashMap<String, String>()

    @JavascriptInterface
    fun getItem(key: String): String? = values[key]

    @JavascriptInterface
    fun setItem(key: String, value: String) {
        values[key] = value
    }

    override fun init(objectFactory: ObjectFactory, initializationBundle: InitializationBundle?) {}

    override fun isCachingAllowed(): Boolean = false
}
