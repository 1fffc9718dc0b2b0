/*
 * Routes the SDK's log calls, one method per level, to a replaceable WebConsoleLogger that
 * defaults to AndroidLogger. Assigning logger redirects every later call, as the tests do to
 * capture output.
 */
package logging

import app.webconsole.AndroidLogger
import app.webconsole.WebConsoleLogger

/** The SDK's log calls, handed to the WebConsoleLogger that PhonePeKt.init chooses. */
object Logger {

    @JvmStatic
    var logger: WebConsoleLogger = AndroidLogger

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String, e: Exception? = null) = logger.logError(tag, message, e)

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, message: String, e: Exception? = null) = logger.logWarn(tag, message, e)

    @JvmStatic
    @JvmOverloads
    fun info(tag: String, message: String, e: Exception? = null) = logger.logInfo(tag, message, e)

    @JvmStatic
    @JvmOverloads
    fun debug(tag: String, message: String, e: Exception? = null) = logger.logDebug(tag, message, e)

    /**
     * message.toString() turns a null message into the text "null".
     */
    @JvmStatic
    @JvmOverloads
    fun log(tag: String, message: String?, e: Exception? = null) = logger.logVerbose(tag, message.toString(), e)
}
