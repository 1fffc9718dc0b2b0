/*
 * Packs an SDK-to-web status into a JSON object with a code, an optional message and a fixed OS
 * field, then Base64-encodes its UTF-8 bytes without line wrapping, so the result holds no
 * newlines.
 */
package com.valdano.intent.sdk.bridges

import android.util.Base64
import com.valdano.intent.sdk.bridges.models.SDKTOWebResponse
import java.nio.charset.Charset
import org.json.JSONObject

object WebBridgeUtils {

    @JvmStatic
    fun createSDKToWebResponse(
        code: SDKTOWebResponse,
        errorMessage: String? = null
    ): String {
        val jsonBody = JSONObject()
        jsonBody.put("code", code)
        errorMessage?.let { jsonBody.put("message", errorMessage) }
        jsonBody.put("os", "Android")
        return Base64.encodeToString(
            jsonBody.toString().toByteArray(charset("UTF-8")),
            Base64.NO_WRAP
        )
    }
}
