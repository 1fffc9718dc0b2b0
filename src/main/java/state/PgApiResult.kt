package state

/** The pay API's answer as the view models read it. */
sealed class PgApiResult {
    /**
     * ApiError keeps the listener's message and code; ParseError keeps the text that could not be
     * read.
     */
    data class ApiError(val message: String?, val code: Int) : PgApiResult()
    data class ParseError(val raw: String?) : PgApiResult()
    data class OpenApp(val intentUri: String, val packageName: String?) : PgApiResult()
    object Collect : PgApiResult()
    data class OpenWebView(val url: String) : PgApiResult()
}
