package model

import android.content.Intent
import org.json.JSONObject

object UpiAppResponse {

    /** The UPI app's result intent as JSON (its extras), or null when it has none. */
    @JvmStatic
    fun fromIntent(intent: Intent?): JSONObject? {
        val extras = intent?.extras ?: return null
        // Extras that are present but empty count as no response, like a null intent.
        if (extras.isEmpty) return null
        return JSONObject().apply {
            @Suppress("DEPRECATION")
            extras.keySet().forEach { put(it, JSONObject.wrap(extras.get(it))) }
        }
    }
}
