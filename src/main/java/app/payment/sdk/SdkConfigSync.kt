package app.payment.sdk

import lorrelio.EventBatchingManager
import core.ObjectFactory
import lorrelio.UpiBridge
import logging.Logger
import vallatix.BaseEvent
import app.model.IntentSdkConfig
import app.model.JsonMap
import pelravik.ApiEndpoints
import pelravik.HeaderClient
import pelravik.createNetworkService
import org.json.JSONObject
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Stateless singleton: every setting it reads or writes lives in the preferences reached through
 * IntentSdkConfig's service, so repeated calls see each other's results only through those stored
 * keys.
 */
internal object SdkConfigSync {

    /**
     * Syncs only when the current time is strictly past sdk_config_valid_till_ms; because that key
     * defaults to 0, the first call on a fresh install always syncs. Example: stored 15_000, now
     * 15_000 skips, now 15_001 syncs.
     */
    suspend fun syncConfig(objectFactory: ObjectFactory) {
        val intentSDKConfig = objectFactory.get(IntentSdkConfig::class.java)
        if (System.currentTimeMillis() > intentSDKConfig.service.getPreferences()
                .getLong("sdk_config_valid_till_ms", 0L)
        ) {
            Logger.info(
                "ConfigApi",
                "sdk config sync is required"
            )
            val httpClient = createNetworkService(objectFactory)
            // The merchant id comes from the factory and is cast to a non-null String, so a
            // missing or non-string entry throws here, before any request is sent.
            val merchantId = ObjectFactory.get("com.valdano.android.sdk.MerchantId") as String

            // Joins the environment's base URL, the pg-meta prefix and the v3 config path, with
            // the merchant id substituted in directly.
            val url = StringBuilder()
                .append(ApiEndpoints.getBaseUrl(UpiBridge.getEnvironment(objectFactory)))
                .append("/apis/pg-meta")
                .append("/apis/sdk/v3/merchants/{merchantId}/config".replace("{merchantId}", merchantId)).toString()

            // The suspend call to fetchHeaders runs first, so the request waits until the header
            // listener resumes it.
            val response = httpClient.send(url, fetchHeaders(objectFactory), null, false)
            // On success, sdk_config_valid_till_ms advances only if the body carries
            // sdkStartupConfig.validForMs; otherwise the stored expiry stays in the past and the
            // next call syncs again.
            if (response.isSuccess) {
                Logger.info("ConfigApi", "get sdk config success")
                try {
                    // The success event is recorded before the body is parsed, and its own failure
                    // is only logged, so the config update below still runs.
                    val eventManager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
                    eventManager.saveEvent(
                        eventManager.createEvent("SDK_SYNC_CONFIG_SUCCESS"))
                } catch (e: Exception) {
                    Logger.error("EventDebug", "error in send event", e)
                }
                // A null parse result reaches the trailing else below and is logged; a parsed body
                // whose code is not SUCCESS is dropped without a log entry.
                val sdkConfigResponse = BaseEvent.fromJsonString(response.responseBody, objectFactory, JsonMap::class.java)
                if (sdkConfigResponse != null) {
                    if ((sdkConfigResponse.get("code") as String?) == "SUCCESS") {
                        Logger.info("ConfigApi", "updating config")
                        // A null data object leaves every stored setting unchanged.
                        val jsonData = sdkConfigResponse.get("data") as JSONObject?

                        if (jsonData != null) {
                            // Each setting is written as soon as it is read, so an exception part
                            // way through keeps the earlier writes and skips the rest. Example: a
                            // non-boolean eventBatching.enabled makes getBoolean throw
                            // JSONException, so the availabilityCheck values are kept but batching
                            // values and validForMs are not stored.
                            try {
                                if (jsonData.has("sdkStartupConfig")) {
                                    val sdkStartupConfig = jsonData.getJSONObject("sdkStartupConfig")
                                    if (sdkStartupConfig.has("availabilityCheck")) {
                                        val availabilityCheck = sdkStartupConfig.getJSONObject("availabilityCheck")
                                        if (availabilityCheck.has("enabled")) {
                                            val isAvailabilityCheckEnabled = availabilityCheck.getBoolean("enabled")
                                            // putBoolean takes the value before the key, while
                                            // putLong takes the key first; keep that order when
                                            // adding settings.
                                            intentSDKConfig.service.putBoolean(
                                                isAvailabilityCheckEnabled,
                                                "availability_check_enabled"
                                            )
                                        }
                                        // Stored as given; no range check is applied to the
                                        // timeout.
                                        if (availabilityCheck.has("timeoutMs")) {
                                            val checkTimeout = availabilityCheck.getLong("timeoutMs")
                                            intentSDKConfig.service.putLong(
                                                "availability_check_timeout_ms",
                                                checkTimeout
                                            )
                                        }
                                    }

                                    if (sdkStartupConfig.has("eventBatching")) {
                                        val eventBatching = sdkStartupConfig.getJSONObject("eventBatching")
                                        if (eventBatching.has("enabled")) {
                                            val isBatchingEnabled = eventBatching.getBoolean("enabled")
                                            intentSDKConfig.service.putBoolean(
                                                isBatchingEnabled,
                                                "event_batching_enabled"
                                            )
                                        }

                                        // Stored separately from event_batching_enabled, so
                                        // ingestion and batching can be switched independently.
                                        if (eventBatching.has("eventIngestionEnabled")) {
                                            val isEventIngestionEnabled = eventBatching.getBoolean("eventIngestionEnabled")
                                            intentSDKConfig.service.putBoolean(
                                                isEventIngestionEnabled,
                                                "event_batching_event_ingestion_enabled"
                                            )
                                        }


                                        if (eventBatching.has("timeoutMs")) {
                                            val batchingTimeout = eventBatching.getLong("timeoutMs")
                                            intentSDKConfig.service.putLong(
                                                "event_batching_timeout_ms",
                                                batchingTimeout
                                            )
                                        }
                                        if (eventBatching.has("delayMs")) {
                                            val batchingDelay = eventBatching.getLong("delayMs")
                                            intentSDKConfig.service.putLong(
                                                "event_batching_delay_ms",
                                                batchingDelay
                                            )
                                        }
                                        if (eventBatching.has("batchSize")) {
                                            val batchingSize = eventBatching.getInt("batchSize")
                                            // Batch size goes through its own setter instead of a
                                            // keyed put.
                                            intentSDKConfig.service.setBatchSize(batchingSize)
                                        }
                                        // Written under an event_ prefix rather than
                                        // event_batching_, unlike the other values in this block.
                                        if (eventBatching.has("localEventSizeLimit")) {
                                            val eventLimitSize = eventBatching.getLong("localEventSizeLimit")
                                            intentSDKConfig.service.putLong(
                                                "event_local_event_size_limit",
                                                eventLimitSize
                                            )
                                        }
                                    }

                                    // validForMs is stored as well so the failure path can reuse
                                    // it when the next request fails.
                                    if (sdkStartupConfig.has("validForMs")) {
                                        val validForMs = sdkStartupConfig.getLong("validForMs")
                                        intentSDKConfig.service.putLong(
                                            "sdk_config_valid_for_ms",
                                            validForMs
                                        )
                                        val currentTime = System.currentTimeMillis()
                                        // Example: validForMs 5_000 at now 10_000 gives a
                                        // valid-till of 15_000, so calls up to 15_000 skip the
                                        // sync.
                                        val updatedValidTillMs = validForMs + currentTime
                                        intentSDKConfig.service.putLong(
                                            "sdk_config_valid_till_ms",
                                            updatedValidTillMs
                                        )
                                    }

                                    // The response field and the preference key share the same
                                    // name.
                                    if (sdkStartupConfig.has("sdk_config_is_should_show_enabled")) {
                                        val isShouldShowEnabled = sdkStartupConfig.getBoolean("sdk_config_is_should_show_enabled")
                                        intentSDKConfig.service.putBoolean(
                                            isShouldShowEnabled,
                                            "sdk_config_is_should_show_enabled"
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                // Only the exception's message is reported; localizedMessage may
                                // be null, which is put into the map as is.
                                val eventParams: MutableMap<String?, Any?> = HashMap<String?, Any?>()
                                eventParams.put("error", e.localizedMessage)
                                try {
                                    val eventManager = UpiBridge.getObjectFactory().get(
                                        EventBatchingManager::class.java
                                    )
                                    val event = eventManager.createEvent("SDK_SYNC_CONFIG_STORE_FAILED")
                                    // Keys are cast back to String because the map is typed with
                                    // nullable keys.
                                    for ((key, value) in eventParams) {
                                        event.put(key as String, value)
                                    }
                                    eventManager.saveEvent(event)
                                } catch (e: Exception) {
                                    Logger.error("EventDebug", "error in send event", e)
                                }
                                // The error is logged after the event attempt, whether or not that
                                // attempt succeeded.
                                Logger.error(
                                    "IntentSDKConfig",
                                    "error while reading intent sdk config" + e.message,
                                    e
                                )
                            }
                        }
                    }
                } else Logger.info("ConfigApi", "not able to parse sdkConfigResponse")
            } else {
                // A failed request still pushes the expiry forward, so retries are spaced by the
                // last stored validity. If sdk_config_valid_for_ms was never stored it reads 0,
                // the new expiry equals now, and the very next call retries.
                Logger.info("ConfigApi", "get sdk config failed")
                // Move the expiry forward by the configured validity period, counted from now
                val validForMs = intentSDKConfig.service.getPreferences()
                    .getLong("sdk_config_valid_for_ms", 0L)
                val currentTime = System.currentTimeMillis()
                val updatedValidTillMs = validForMs + currentTime
                intentSDKConfig.service.putLong("sdk_config_valid_till_ms", updatedValidTillMs)


                val eventParams: MutableMap<String?, Any?> = java.util.HashMap<String?, Any?>()
                // The raw response body is sent as the error field.
                eventParams.put("responseCode", response.responseCode)
                eventParams.put("error", response.responseBody)
                eventParams.put("currentTimeStr", Date(System.currentTimeMillis()))
                // Re-read from preferences, so this is the expiry just written above.
                eventParams.put(
                    "expiresAtStr",
                    Date(
                        intentSDKConfig.service.getPreferences().getLong("sdk_config_valid_till_ms", 0L)
                    )
                )
                // Valid-till minus valid-for equals the currentTime used just above, so this
                // reports this failed attempt's time rather than the last successful sync.
                // Example: valid-for 5_000 at now 20_000 gives expiresAt 25_000 and lastUpdateTime
                // 20_000.
                eventParams.put(
                    "lastUpdateTimeStr",
                    Date(
                        intentSDKConfig.service.getPreferences().getLong("sdk_config_valid_till_ms", 0L)
                                - intentSDKConfig.service.getPreferences().getLong(
                            "sdk_config_valid_for_ms", 0L
                        )
                    )
                )
                // Event recording failures are logged and swallowed, so syncConfig returns
                // normally on a failed request.
                try {
                    val eventManager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
                    val event = eventManager.createEvent("SDK_SYNC_CONFIG_FAILED")
                    for ((key, value) in eventParams) {
                        event.put(key as String, value)
                    }
                    eventManager.saveEvent(event)
                } catch (e: Exception) {
                    Logger.error("EventDebug", "error in send event", e)
                }


            }
        } else {
            // Nothing is fetched or written while the stored config is still valid.
            Logger.info(
                "ConfigApi",
                "Config refresh not required"
            )
        }
    }


    /**
     * Hands HeaderClient an empty LinkedHashMap and returns whatever map the listener delivers,
     * which becomes the header set for the config request.
     */
    private suspend fun fetchHeaders(objectFactory: ObjectFactory): Map<String, String> {
        // The caller stays suspended until onHeadersAdded is invoked. If the listener is never called,
        // syncConfig never resumes; if it is called twice, the second resume throws
        // IllegalStateException.
        return suspendCoroutine { cont: Continuation<Map<String, String>> ->
            HeaderClient.addHeaders(
                objectFactory,
                LinkedHashMap(),
                object : HeaderClient.HeaderListener {
                    // The map given here is passed straight to the request; the map built above is
                    // not read again.
                    override fun onHeadersAdded(addedHeaders: Map<String, String>) {
                        cont.resume(addedHeaders)
                    }
                }
            )
        }
    }

}
