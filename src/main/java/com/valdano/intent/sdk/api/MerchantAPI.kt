package com.valdano.intent.sdk.api

/** Marks the SDK's API for merchant apps. */
@Retention(AnnotationRetention.BINARY)
annotation class MerchantAPI
