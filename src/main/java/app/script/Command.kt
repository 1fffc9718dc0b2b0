/*
 * Closed set of commands: initialize, shut down, or evaluate a JavaScript string.
 */
package app.script

sealed class Command {
    object Init : Command()
    object Shutdown : Command()
    data class EvaluateJS(val javaScript: String) : Command()
}
