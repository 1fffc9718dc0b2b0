package com.valdano.intent.sdk.api

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The flow V1 pay request: its base64 payload, the payload's checksum and the API path it goes to. */
@Parcelize
data class B2BPGRequest(val data: String, val checksum: String, val apiEndPoint: String) : Parcelable
