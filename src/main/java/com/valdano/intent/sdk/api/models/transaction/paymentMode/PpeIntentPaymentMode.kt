package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize

//Object containing all values required to make a PPE Intent transaction
@Parcelize
data class PpeIntentPaymentMode(val targetApp: String) : PaymentMode(B2bPgPaymentModeType.PPE_INTENT)
