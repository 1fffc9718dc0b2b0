/*
 * Status codes that WebBridgeUtils writes into the code field of web responses.
 */
package com.valdano.intent.sdk.bridges.models

enum class SDKTOWebResponse {
    APP_INTENT_LAUNCH_SUCCESS,
    RESULT_OK,
    GENERIC_EXCEPTION,
    APP_INTENT_LAUNCH_FAILED,
    RESULT_CANCELLED;
}
