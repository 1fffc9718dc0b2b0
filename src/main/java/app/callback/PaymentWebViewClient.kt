package app.callback

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import logging.Logger

/**
 * Webview client implementation
 */
class PaymentWebViewClient(val paymentWebviewClientCallback: ResultCallback) : WebViewClient() {

    override fun onReceivedError(
        view: WebView, request: WebResourceRequest, error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)

        // Logs and forwards the failing URL, the error text and the page title (empty before the
        // page has one) to the callback.
        Logger.error("EazyOTPWebviewClient", "WEBVIEW ERROR $error ${request.url}")
        paymentWebviewClientCallback.onResult(request.url.toString(), error.toString(), view.title ?: "")
    }

    /**
     * Every finished page load passes its URL to the callback as a message.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        paymentWebviewClientCallback.onMessage(url)
    }

    /**
     * Loads the URL itself and tells the web view it is handled, so it is loaded once.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        view.loadUrl(request.url.toString())
        return true
    }
}
