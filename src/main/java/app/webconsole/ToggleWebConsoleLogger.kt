/*
 * Sends web console messages and verbose log calls to Android's Log under tags ending in "_PPE",
 * but only when shouldLog, fixed at construction, is true; when it is false, no method writes
 * anything. logError, logWarn, logInfo and logDebug have empty bodies and never log, whatever
 * shouldLog is. Console messages are built by ConsoleMessageFormatter from message, line number
 * and source id before logging, as in AndroidLogger.
 */
package app.webconsole

import android.util.Log
import app.webconsole.WebConsoleLogger.ConsoleMessageFormatter

class ToggleWebConsoleLogger(val shouldLog: Boolean) : WebConsoleLogger {

    /**
     * Ignores all its arguments, including any exception, for either value of shouldLog; the next
     * three methods do the same.
     */
    override fun logError(tag: String, message: String, e: Exception?) { }

    override fun logWarn(tag: String, message: String, e: Exception?) {
    }

    override fun logInfo(tag: String, message: String, e: Exception?) {
    }

    override fun logDebug(tag: String, message: String, e: Exception?) {
    }

    override fun logVerbose(tag: String, message: String, e: Exception?) {
        if (shouldLog) {
            // Passes the exception as a third argument only when there is one, so its stack trace
            // is printed with the message.
            if (e != null) {
                Log.i(tag.ppeTag, message, e)
            } else {
                Log.i(tag.ppeTag, message)
            }
        }
    }

    override fun onInfoMessage(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        if (shouldLog) {
            Log.d(
                tag.ppeTag,
                ConsoleMessageFormatter.formatConsoleMessage(message, lineNumber, sourceId)

            )
        }
    }

    override fun onWarnMessage(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        if (shouldLog) {
            Log.w(
                tag.ppeTag,
                ConsoleMessageFormatter.formatConsoleMessage(message, lineNumber, sourceId)

            )
        }
    }

    override fun onDebugMessage(
        tag: String,
        message: String?,
        lineNumber: Int?,
        sourceId: String?
    ) {
        if (shouldLog) {
            Log.i(
                tag.ppeTag,
                ConsoleMessageFormatter.formatConsoleMessage(message, lineNumber, sourceId)
            )
        }
    }

    override fun onVerboseMessage(
        tag: String,
        message: String?,
        lineNumber: Int?,
        sourceId: String?
    ) {
        if (shouldLog) {
            Log.e(
                tag.ppeTag,
                ConsoleMessageFormatter.formatConsoleMessage(message, lineNumber, sourceId)

            )
        }
    }

    override fun onErrorMessage(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        if (shouldLog) {
            Log.i(
                tag.ppeTag,
                ConsoleMessageFormatter.formatConsoleMessage(message, lineNumber, sourceId)
            )
        }
    }


    /**
     * Same suffixing as AndroidLogger: "WebView" becomes "WebView_PPE".
     */
    val String.ppeTag get() = "${this}_PPE"

}
