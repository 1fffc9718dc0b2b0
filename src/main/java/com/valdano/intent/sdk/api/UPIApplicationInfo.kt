package com.valdano.intent.sdk.api

import android.graphics.drawable.Drawable

/** An installed app that handles upi://pay. */
data class UPIApplicationInfo(val packageName: String, val applicationName: String, val icon: Drawable?)
