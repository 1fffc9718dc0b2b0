/*
 * Covers the event store and the remote config against the payment server stub. setUp gives the
 * stub a config with batch size 2, a store limit of 5 and a validity of one hour; init fetches it
 * into preferences, and EventBatchingManager follows those settings when it saves events, sends
 * batches and flushes an oversized store. Tests read both stores straight from SharedPreferences.
 */
package lorrelio

import android.app.Activity
import app.model.IntentSdkConfig
import app.prefs.AnalyticsPrefs
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NetBankingPaymentMode
import host.AndroidHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.PaymentServerStub

@RunWith(RobolectricTestRunner::class)
class EventsAndConfigTest {
    private lateinit var server: PaymentServerStub
    private lateinit var merchant: Activity

    @Before
    fun setUp() {
        server = PaymentServerStub().start()
        server.startupConfig = JSONObject("""{"availabilityCheck":{"enabled":true,"timeoutMs":700},
            "eventBatching":{"enabled":true,"eventIngestionEnabled":true,"timeoutMs":1500,"delayMs":50,"batchSize":2,"localEventSizeLimit":5},
            "validForMs":3600000,"sdk_config_is_should_show_enabled":true}""")
        merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        AndroidHost.waitUntil { !EventBatchingManager.syncRunning } // the next test's events are its own
        server.stop()
    }

    private fun configPrefs() = UpiBridge.getObjectFactory().get(IntentSdkConfig::class.java).service.preferences

    private fun eventPrefs() = UpiBridge.getObjectFactory().get(AnalyticsPrefs::class.java).preferences

    /**
     * Events are kept as one string of JSON objects joined by @%#; a missing key reads as no
     * events.
     */
    private fun stored(): List<JSONObject> =
        eventPrefs().getString("1bca992e", null)?.split("@%#")?.map { JSONObject(it) } ?: emptyList()

    private fun List<JSONObject>.names() = map { it.getJSONObject("eventData").getString("eventName") }

    private fun configCalls() = server.requests.count { it.path.orEmpty().endsWith("/config") }

    /** Init without an app id (no event sync), then wait for init's config sync to be stored. */
    private fun initAndSyncConfig(appId: String? = null) {
        PhonePeKt.init(merchant, "MID1", PhonePeEnvironment.SANDBOX, false, appId)
        AndroidHost.waitUntil { configPrefs().contains("sdk_config_is_should_show_enabled") } // the last key it stores
    }

    @Test
    fun initSendsStoredEventsSignedWithTheAppIdInBatches() {
        initAndSyncConfig()
        // Without an app id, init sends no events.
        assertTrue(server.events.isEmpty())

        PhonePeKt.init(merchant, "MID1", PhonePeEnvironment.SANDBOX, false, "APP1")
        // The second init, now with an app id, sends everything stored until the store is empty
        // and INIT has arrived.
        AndroidHost.waitUntil { stored().isEmpty() && server.events.names().contains("INIT") }
        val sent = server.requests.filter { it.path!!.endsWith("/apis/pg-ingestion/apis/sdk/v3/event") }
        assertTrue(sent.isNotEmpty())
        sent.forEach { assertEquals("APP1", it.getHeader("X-APP-ID")) }
        // Each body's request field is Base64 JSON whose events array holds at most the configured
        // 2 entries.
        assertTrue(sent.all { JSONObject(String(android.util.Base64.decode(JSONObject(it.body.clone().readUtf8()).getString("request"), 0)))
            .getJSONArray("events").length() <= 2 })
        // The config stays valid for an hour, so the second init does not fetch it again.
        assertEquals(1, configCalls())
    }

    @Test
    fun transactionSendsEventsAsABatchWithItsToken() {
        initAndSyncConfig()
        PhonePeKt.startTransaction(merchant, TransactionRequest("ORDER9", "token9", NetBankingPaymentMode("SBI")), 3)
        AndroidHost.waitUntil { server.events.names().contains("PG_PAY_V2") }
        val batch = server.requests.first { it.path!!.endsWith("/apis/pg-ingestion/client/v1/events/batch") }
        // Transaction events go to the batch endpoint with the bare order token as Authorization.
        assertEquals("token9", batch.getHeader("Authorization"))
        val payEvent = server.events.first { it.getJSONObject("eventData").getString("eventName") == "PG_PAY_V2" }
        assertEquals("ORDER9", payEvent.getJSONObject("eventData").getString("merchantOrderId"))
        // Both merchantOrderId and flowId carry the order id, and the session id is 32 lowercase
        // hex digits.
        assertEquals("ORDER9", payEvent.getJSONObject("eventData").getString("flowId"))
        assertTrue(payEvent.getString("sessionId").matches(Regex("[0-9a-f]{32}")))
        assertTrue(payEvent.has("sdkEventCounter"))
    }

    /**
     * Runs the submit to completion on the IO dispatcher so the store can be checked right after.
     */
    private fun submitBatch(manager: EventBatchingManager) = runBlocking(Dispatchers.IO) {
        manager.submitBatch(UpiBridge.getObjectFactory().get(AnalyticsPrefs::class.java), 2)
    }

    @Test
    fun batchesLeaveLeftoversAndFailedSendsPutTheBatchBack() {
        initAndSyncConfig()
        val manager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
        eventPrefs().edit().clear().commit()
        repeat(5) { manager.saveEvent(manager.createEvent("E$it")) }

        // Without an app id, E0 and E1 leave the store unsent, so three of the five remain.
        submitBatch(manager)
        assertEquals(listOf("E2", "E3", "E4"), stored().names())
        assertTrue(server.events.isEmpty())

        core.ObjectFactory.put("com.valdano.android.sdk.AppId", "APP1")
        // With the app id set, the next two are sent and E4 alone remains.
        submitBatch(manager)
        assertEquals(listOf("E2", "E3"), server.events.names())
        assertEquals(listOf("E4"), stored().names())

        server.stop()
        // The failed send puts its batch back, so E4 is still stored.
        submitBatch(manager)
        assertEquals(listOf("E4"), stored().names())
    }

    @Test
    fun storeOverTheSizeLimitIsFlushed() {
        PhonePeKt.init(merchant, "MID1", PhonePeEnvironment.SANDBOX, false, null)
        val manager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
        // Six saves exceed the limit of 5, and the store ends up holding only an
        // SDK_EVENTS_FLUSHED event.
        repeat(6) { manager.saveEvent(manager.createEvent("OLD$it")) }
        AndroidHost.waitUntil { stored().names() == listOf("SDK_EVENTS_FLUSHED") }
    }

    @Test
    fun configIsStoredAndFetchedAgainOnlyAfterItExpires() {
        initAndSyncConfig()
        val prefs = configPrefs()
        // Each config field gets its own key, the batch size as an int and timeouts, delay, limit
        // and validity as longs.
        assertTrue(prefs.getBoolean("availability_check_enabled", false))
        assertEquals(700L, prefs.getLong("availability_check_timeout_ms", 0))
        assertEquals(2, prefs.getInt("event_batching_batch_size_int", 0))
        assertEquals(5L, prefs.getLong("event_local_event_size_limit", 0))
        assertEquals(50L, prefs.getLong("event_batching_delay_ms", 0))
        assertEquals(3600000L, prefs.getLong("sdk_config_valid_for_ms", 0))
        assertTrue(prefs.getBoolean("sdk_config_is_should_show_enabled", false))

        // While the config is valid a sync makes no call; a valid-till of 1 ms has expired, so the
        // next sync fetches again.
        runBlocking(Dispatchers.IO) { UpiBridge.syncSdkConfig() }
        assertEquals(1, configCalls())
        prefs.edit().putLong("sdk_config_valid_till_ms", 1).commit()
        runBlocking(Dispatchers.IO) { UpiBridge.syncSdkConfig() }
        assertEquals(2, configCalls())
    }

    @Test
    fun failedOrBadConfigIsRecorded() {
        initAndSyncConfig()
        // The delay is valid but the batch size is not a number: the delay is stored and the batch
        // size keeps its old 2.
        server.startupConfig = JSONObject("""{"eventBatching":{"delayMs":75,"batchSize":"many"}}""")
        configPrefs().edit().putLong("sdk_config_valid_till_ms", 1).commit()
        runBlocking(Dispatchers.IO) { UpiBridge.syncSdkConfig() }
        assertEquals(75L, configPrefs().getLong("event_batching_delay_ms", 0))
        assertEquals(2, configPrefs().getInt("event_batching_batch_size_int", 0))

        configPrefs().edit().putLong("sdk_config_valid_till_ms", 1).commit()
        server.stop()
        val before = System.currentTimeMillis()
        runBlocking(Dispatchers.IO) { UpiBridge.syncSdkConfig() }
        // A failed fetch still moves the valid-till time at least an hour ahead, so no refetch
        // follows at once, and the store now holds both failure events.
        assertTrue(configPrefs().getLong("sdk_config_valid_till_ms", 0) >= before + 3600000L)
        assertTrue(stored().names().containsAll(listOf("SDK_SYNC_CONFIG_STORE_FAILED", "SDK_SYNC_CONFIG_FAILED")))
    }

    @Test
    fun switchedOffBatchingOrIngestionStopsSyncAndStore() {
        initAndSyncConfig()
        val manager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
        configPrefs().edit().putBoolean("event_batching_event_ingestion_enabled", false).commit()
        eventPrefs().edit().clear().commit()
        // With ingestion off, saveEvent stores nothing.
        manager.saveEvent(manager.createEvent("DROPPED"))
        assertTrue(stored().isEmpty())

        configPrefs().edit().putBoolean("event_batching_event_ingestion_enabled", true).putBoolean("event_batching_enabled", false).commit()
        // One event written in the store's format; with batching off, the sync leaves it there and
        // sends nothing.
        eventPrefs().edit().putString("1bca992e", """{"eventData":{"eventName":"KEPT"}}""").commit()
        core.ObjectFactory.put("com.valdano.android.sdk.AppId", "APP1")
        runBlocking(Dispatchers.IO) { manager.syncEvents() }
        assertEquals(listOf("KEPT"), stored().names())
        assertTrue(server.events.isEmpty())

        configPrefs().edit().putBoolean("event_batching_enabled", true).commit()
        // With batching back on, the same sync sends it.
        runBlocking(Dispatchers.IO) { manager.syncEvents() }
        assertEquals(listOf("KEPT"), server.events.map { it.getJSONObject("eventData").getString("eventName") })
    }
}
