/*
 * Describes who a UPI collect request is sent to, either a VPA or a phone number. Each subtype
 * builds its JSON by taking the base object, which carries the type tag, and adding its own field.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable
import androidx.annotation.CallSuper
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

//Sealed object holding data for 2 possible Payment Mode Collect Details for UPI Collect
sealed class UpiCollectDetails(val type: UpiCollectDetailsType) : Parcelable {
    @Parcelize
    data class VPA(val vpa: String) : UpiCollectDetails(UpiCollectDetailsType.VPA) {
        override val jsonRepresentation: JSONObject
            get() = super.jsonRepresentation.apply {
                put("vpa", vpa)
            }

        companion object
    }

    @Parcelize
    data class Phone(val phoneNumber: String) : UpiCollectDetails(UpiCollectDetailsType.PHONE_NUMBER) {
        override val jsonRepresentation: JSONObject
            get() = super.jsonRepresentation.apply {
                put("phoneNumber", phoneNumber)
            }

        companion object
    }

    /**
     * Each getter call builds a new object, so a subtype's apply adds its key without touching
     * shared state. Phone yields {"type":"PHONE_NUMBER","phoneNumber":...}.
     */
    open val jsonRepresentation: JSONObject
        @CallSuper
        get() = JSONObject().apply {
            put("type", type.name)
        }

    companion object
}
