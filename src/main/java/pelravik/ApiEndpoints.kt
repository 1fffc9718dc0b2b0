package pelravik

import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import core.ObjectFactory
import lorrelio.UpiBridge

/**
 * One base URL per environment. The system property "intent.sdk.base.url", when set, points every
 * environment at that URL instead (a server on this machine, for runs and tests).
 */
object ApiEndpoints {

    const val BASE_URL_SETTING = "intent.sdk.base.url"

    fun getBaseUrl(environment: PhonePeEnvironment): String =
        System.getProperty(BASE_URL_SETTING)?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: when (environment) {
            PhonePeEnvironment.RELEASE -> "https://api.valdano.com"
            PhonePeEnvironment.SANDBOX -> "https://api-preprod.valdano.com"
            PhonePeEnvironment.STAGE -> "https://api-stage.valdano.com"
            PhonePeEnvironment.STAGE_SIMULATOR -> "https://api-stage-simulator.valdano.com"
        }

    /** The PG API's path: the sandbox one in the test environments. */
    fun getB2bPgApiSubPath(objectFactory: ObjectFactory): String =
        if (UpiBridge.isTestEnvironment(objectFactory)) "/apis/pg-sandbox" else "/apis/pg"
}
