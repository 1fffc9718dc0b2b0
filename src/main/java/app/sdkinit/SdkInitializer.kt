/*
 * Reads the merchant ID, the app ID and the SDK environment name from ObjectFactory and dispatches
 * them to SdkCore as the INIT action's payload.
 */
package app.sdkinit

import core.ObjectFactory
import app.sdk.SdkAction
import app.sdk.SdkCore
import com.valdano.intent.sdk.api.models.PhonePeEnvironment

object SdkInitializer {
    val TAG = SdkInitializer::class.java.simpleName

    fun initialize(objectFactory: ObjectFactory) {

        // A null entry becomes an empty string, while a non-String entry makes the cast throw.
        var manifestMerchantId: String =
            ObjectFactory.get("com.valdano.android.sdk.MerchantId") as String? ?: ""
        var manifestAppId: String = ObjectFactory.get("com.valdano.android.sdk.AppId") as String? ?: ""
        // A missing merchantSdkEnv, or one that is not a PhonePeEnvironment, falls back to RELEASE.
        var sdkEnvKey: String =
            (ObjectFactory.get("merchantSdkEnv") as? PhonePeEnvironment)?.name
                ?: PhonePeEnvironment.RELEASE.toString()

        // These key strings are what the INIT dispatch receives.
        val payload = mapOf(
            "manifestMerchantId" to manifestMerchantId,
            "manifestAppId" to manifestAppId,
            "sdkEnvKey" to sdkEnvKey
        )

        SdkCore.dispatch(action = SdkAction.INIT, payload = payload)
    }
}
