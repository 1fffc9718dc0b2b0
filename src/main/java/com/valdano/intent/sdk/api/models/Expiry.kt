/*
 * Parcelable month-and-year pair that can also render itself as a JSON object.
 */
package com.valdano.intent.sdk.api.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class Expiry(val month: Int, val year: Int) : Parcelable {

    /**
     * Built anew on each access without range checks, e.g. month 7, year 2030 gives
     * {"month":7,"year":2030}.
     */
    val jsonRepresentation: JSONObject
        get() = JSONObject().apply {
            put("month", month)
            put("year", year)
        }

    companion object
}
