package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

//Object containing all supported payment mode for this SDK version
@Parcelize
enum class B2bPgPaymentModeType: Parcelable {
    /**
     * jsonRepresentation writes these names verbatim under "type", so renaming a constant changes
     * the JSON.
     */
    UPI_INTENT,
    PPE_INTENT,
    UPI_COLLECT,
    NET_BANKING,
    PAY_PAGE
}
