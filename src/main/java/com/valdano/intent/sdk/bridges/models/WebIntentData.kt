/*
 * A nullable context and callback pair, which @Keep shields from code shrinking.
 */
package com.valdano.intent.sdk.bridges.models

import androidx.annotation.Keep

@Keep
data class WebIntentData(val context: String?, val callback: String?)
