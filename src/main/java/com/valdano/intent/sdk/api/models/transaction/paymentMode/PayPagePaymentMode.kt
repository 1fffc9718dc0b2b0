/*
 * A single shared instance; its inherited JSON holds only the PAY_PAGE type key.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize

@Parcelize
object PayPagePaymentMode : PaymentMode(B2bPgPaymentModeType.PAY_PAGE)
