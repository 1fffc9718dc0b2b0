package com.valdano.intent.sdk.api.models

/**
 * Identifier for the SDK integration type,
 * note that [NATIVE] is for apps and other ones are for mobile frameworks.
 */
enum class SDKType {
    /**
     * Native apps use NATIVE; the other values name cross-platform framework wrappers.
     */
    NATIVE,
    REACT_NATIVE,
    FLUTTER,
    IONIC,
    CORDOVA,
    XAMARIN
}
