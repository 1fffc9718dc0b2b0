/*
 * Sends log calls and web console messages to Android's Log, adding "_PPE" to every tag through
 * the ppeTag extension so all output from here can be filtered together. The log* methods take a
 * plain message and an optional exception. The on*Message methods take the parts of a console
 * message, each possibly null, and join them into one line with ConsoleMessageFormatter before
 * logging. Being an object with no mutable state, it needs no setup and no order of calls.
 */
package app.webconsole

import android.util.Log
import app.webconsole.WebConsoleLogger.ConsoleMessageFormatter
import androidx.annotation.CallSuper

object AndroidLogger : WebConsoleLogger {

    override fun logError(tag: String, message: String, e: Exception?) {
        // Uses the Log overload that also prints the exception's stack trace only when an
        // exception is given; every log* method below makes the same check.
        if (e != null) {
            Log.d(tag.ppeTag, message, e)
        } else {
            Log.d(tag.ppeTag, message)
        }
    }

    override fun logWarn(tag: String, message: String, e: Exception?) {
        if (e != null) {
            Log.e(tag.ppeTag, message, e)
        } else {
            Log.e(tag.ppeTag, message)
        }
    }

    override fun logInfo(tag: String, message: String, e: Exception?) {
        if (e != null) {
            Log.v(tag.ppeTag, message, e)
        } else {
            Log.v(tag.ppeTag, message)
        }
    }

    override fun logDebug(tag: String, message: String, e: Exception?) {
        if (e != null) {
            Log.w(tag.ppeTag, message, e)
        } else {
            Log.w(tag.ppeTag, message)
        }
    }

    @CallSuper
    override fun logVerbose(tag: String, message: String, e: Exception?) {
        if (e != null) {
            Log.i(tag.ppeTag, message, e)
        } else {
            Log.i(tag.ppeTag, message)
        }
    }

    @CallSuper
    override fun onInfoMessage(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        // Message, line number and source id may each be null; how they are joined is left to
        // ConsoleMessageFormatter.
        Log.d(
            tag.ppeTag,
            ConsoleMessageFormatter.formatConsoleMessage(message, lineNumber, sourceId)

        )
    }

    @CallSuper
    override fun onWarnMessage(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        Log.w(
            tag.ppeTag,
            ConsoleMessageFormatter.formatConsoleMessage(message, lineNumber, sourceId)

        )
    }

    @CallSuper
    override fun onDebugMessage(
        tag: String,
        message: String?,
        lineNumber: Int?,
        sourceId: String?
    ) {
        Log.i(
            tag.ppeTag,
            ConsoleMessageFormatter.formatConsoleMessage(message, lineNumber, sourceId)
        )
    }

    @CallSuper
    override fun onVerboseMessage(
        tag: String,
        message: String?,
        lineNumber: Int?,
        sourceId: String?
    ) {
        Log.e(
            tag.ppeTag,
            ConsoleMessageFormatter.formatConsoleMessage(message, lineNumber, sourceId)

        )
    }

    @CallSuper
    override fun onErrorMessage(tag: String, message: String?, lineNumber: Int?, sourceId: String?) {
        Log.i(
            tag.ppeTag,
            ConsoleMessageFormatter.formatConsoleMessage(message, lineNumber, sourceId)
        )
    }


    /**
     * For example, the tag "Checkout" is logged as "Checkout_PPE".
     */
    val String.ppeTag get() = "${this}_PPE"
}
