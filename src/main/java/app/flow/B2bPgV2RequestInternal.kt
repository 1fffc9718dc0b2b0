/*
 * Holds a token, payment-mode JSON, mode type and headers so they can travel inside Android
 * Parcels.
 */
package app.flow

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class B2bPgV2RequestInternal(
    val token: String,
    val paymentModeJsonString: String,
    val paymentModeType: String,
    val headers: Map<String, String>
) : Parcelable
