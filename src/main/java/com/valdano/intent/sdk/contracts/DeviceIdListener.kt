/*
 * Callback contract that receives a device id, which may be null.
 */
package com.valdano.intent.sdk.contracts

interface DeviceIdListener {
    fun onDeviceIdAvailable(deviceId: String?)
}
