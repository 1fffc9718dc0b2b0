package com.valdano.intent.sdk.api

/** Thrown when the SDK is used before PhonePeKt.init has set it up. */
class PhonePeInitException(message: String = "SDK is not initialized: call PhonePeKt.init first") : Exception(message)
