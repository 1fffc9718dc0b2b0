package util

import android.net.Uri

/**
 * The scheme match ignores case; a URL with no scheme is rejected.
 */
object UrlValidator {

    /** The web view opens only https pages. */
    fun isSupported(url: String): Boolean = Uri.parse(url).scheme.equals("https", true)
}
