/*
 * Forwards each page console message, with its line and source, to the logger's method for that
 * level. TIP goes to verbose, and LOG or any other unlisted level goes to info.
 */
package chrome

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import logging.Logger

/** Hands the page's console messages to the SDK's logger, by their level. */
class OtpWebChromeClient : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val message = consoleMessage.message()
        val line = consoleMessage.lineNumber()
        val source = consoleMessage.sourceId()
        when (consoleMessage.messageLevel()) {
            ConsoleMessage.MessageLevel.ERROR -> Logger.logger.onErrorMessage(TAG, message, line, source)
            ConsoleMessage.MessageLevel.WARNING -> Logger.logger.onWarnMessage(TAG, message, line, source)
            ConsoleMessage.MessageLevel.DEBUG -> Logger.logger.onDebugMessage(TAG, message, line, source)
            ConsoleMessage.MessageLevel.TIP -> Logger.logger.onVerboseMessage(TAG, message, line, source)
            else -> Logger.logger.onInfoMessage(TAG, message, line, source)
        }
        // Returning true tells the WebView the message has been handled.
        return true
    }

    companion object {
        const val TAG = "WebConsole"
    }
}
