/*
 * Buffers analytics events as one separator-joined string under a single preference key and drains
 * that string to EventIngestor in fixed-size batches. saveEvent adds gateway fields, a session id
 * and a running counter to each event, then appends it to the stored string. submitBatch takes the
 * first batchSize entries, writes the rest back and ingests the batch. syncEvents calls
 * submitBatch in a loop, pausing between rounds, until a scheduled timeout clears a shared flag.
 * init must run first, because most methods read the lateinit objectFactory.
 */
package lorrelio

import android.content.Context
import android.net.ConnectivityManager
import app.data.EventIngestor
import app.model.AnalyticsEvent
import vallatix.BaseEvent
import app.model.IntentSdkConfig
import app.prefs.AnalyticsPrefs
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.ObjectFactory
import logging.Logger
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

class EventBatchingManager : ObjectFactoryInitializationStrategy {

    /**
     * Set only by init; any method that reads it before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var objectFactory : ObjectFactory
    companion object{

        /**
         * Shared by all instances; syncEvents sets it on entry and clears it on every exit path,
         * so a call made while a loop is active returns at once.
         */
        @JvmField
        var syncRunning = false
        /**
         * Runs on the executor's thread when the timeout fires. The loop in syncEvents only sees
         * the cleared flag at its next check, so the sync can run up to one delayMs past the
         * timeout.
         */
        private fun cancelSync(shouldSync: Ref.BooleanRef, service: ScheduledExecutorService) {
            Logger.debug("EventIng","stopping event sync")
            shouldSync.element = false
            service.shutdown()
        }

        //Tracking number of events on SDK side
        @JvmField
        val eventCounter = AtomicLong()
    }


    suspend fun syncEvents() {
        if (syncRunning) {
            Logger.debug("EventIng","event job is already running, ignoring")
            return
        }
        syncRunning = true

        val analyticsPrefs  = objectFactory.get(AnalyticsPrefs::class.java)
        // The executor is created before the enabled check, so the disabled branch has to shut it
        // down itself.
        val service=Executors.newSingleThreadScheduledExecutor()
        val intentSdkConfig = objectFactory.get<IntentSdkConfig>(IntentSdkConfig::class.java)
        val isEvtBatchingEnabled = intentSdkConfig.service.preferences.getBoolean("event_batching_enabled", true)

        if(!isEvtBatchingEnabled){
            Logger.debug("EventIng","event batching not enabled")
            service.shutdown()
            syncRunning = false
            return
        }

        // With the defaults, the timeout is 300000 * 2 = 600000 ms and each round waits 15000 ms,
        // which allows about 40 rounds per call.
        val delayMs = intentSdkConfig.service.preferences.getLong("event_batching_delay_ms", 15000)
        val timeoutMs = intentSdkConfig.service.preferences.getLong("event_batching_timeout_ms", 300000 * 2)
        val batchSize = intentSdkConfig.service.preferences.getInt("event_batching_batch_size_int", 6)

        // A mutable holder lets the timeout Runnable and this loop share one flag, since a
        // captured local val cannot be reassigned.
        val shouldEventSyncHappen = Ref.BooleanRef()
        shouldEventSyncHappen.element = true

        val runnableEvent = Runnable {
            cancelSync(shouldEventSyncHappen,service)
        }

        service.schedule(runnableEvent, timeoutMs, TimeUnit.MILLISECONDS)

        try {
            // this loop runs until the scheduled timeout sets shouldEventSyncHappen to false or an error occurs.
            while (shouldEventSyncHappen.element) {
                // Connectivity is checked again on every round. getActiveNetworkInfo returns null
                // when no network is active. A skipped round still waits delayMs.
                val connectivityManager  = ObjectFactory.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connectivityManager.getActiveNetworkInfo()
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    Logger.debug("EventIng","submitting event batch")
                    submitBatch(analyticsPrefs,batchSize)
                } else {
                    Logger.debug("EventIng","network not available for event ingestion")
                }
                delay(delayMs)
            }
        } catch (e: Exception) {
            // Any exception ends the loop for good. The timeout task stays queued and still shuts
            // the executor down later.
            Logger.error("EventIng","caught error in event ingestion", e)
        } finally {
            Logger.debug("EventIng","event sync can now happen again")
            syncRunning = false
        }

    }

    fun saveEvent(event: AnalyticsEvent) {
        try {
            // Preferences come from UpiBridge's factory, while the enabled check reads this
            // instance's objectFactory, so both must be available.
            val upiObjectFactory = UpiBridge.getObjectFactory()
            val enabled = isEventIngestionEnabled()
            if (enabled) {
                addCommonFields(event)
                val eventJsonString = event.toJsonString()
                Logger.debug("EventIng","new event to save= $eventJsonString")

                val analyticsPrefs  = upiObjectFactory.get(AnalyticsPrefs::class.java)
                val key = "1bca992e"

                var saveString = eventJsonString
                // fetch string and append new string
                val existingEvents = analyticsPrefs.preferences.getString(key,null)
                if (existingEvents != null) {
                    // Stored events form one string joined by the separator "@%#". The new event
                    // is added at the end, so the oldest events stay at the front.
                    saveString = "$existingEvents@%#$saveString"
                }

                // save string
                analyticsPrefs.putString(key,(saveString))
            }
        } catch (ex: java.lang.Exception) {
            Logger.error("EventIng","exception while saving event", ex)
        }
    }

    /**
     * The event comes from the factory and gets only its eventName here; common fields are added
     * later by saveEvent.
     */
    fun createEvent(eventName: String): AnalyticsEvent {
        val analyticsEvent = objectFactory.get<AnalyticsEvent>(AnalyticsEvent::class.java)
        analyticsEvent.put("eventName",eventName)
        return analyticsEvent
    }

    suspend fun submitBatch(analyticsPrefs: AnalyticsPrefs, batchSize: Int) {
        val key = "1bca992e"

        // get events
        val eventString = analyticsPrefs.preferences.getString(key,null)
        if (eventString.isNullOrBlank()) {
            Logger.debug("EventIng","no event to sync")
            return
        }

        // clear the stored preferences right away
        analyticsPrefs.preferences.edit().clear().commit()

        // split events and create a batch
        val events = eventString.split("@%#")
        // With 8 stored events and batchSize 6, the batch holds events 0 to 5. The loop writes
        // events[6] followed by the separator, and the check below adds events[7], giving two
        // leftovers. With exactly 6 events, neither step adds anything and nothing is written
        // back.
        val batch = Array(batchSize.coerceAtMost(events.size)) { "" }
        if (events.size >= batchSize) {
            for (i in 0 until batchSize) {
                batch[i] = events[i]
            }

            // put leftover back to prefs
            var leftoverEvents = 0
            val eventsToSave = StringBuilder()
            for (i in batchSize until events.size - 1) {
                eventsToSave.append(events[i])
                eventsToSave.append("@%#")
                leftoverEvents++
            }
            if (events.size > batchSize) {
                eventsToSave.append(events[events.size - 1])
                leftoverEvents++
            }

            Logger.info("EventIng","total events = "+ events.size + ", batch made of size = " + batch.size + ", events getting saved back into pref = " + leftoverEvents)
            if (eventsToSave.isNotEmpty()) {
                var saveString = eventsToSave.toString()

                //check if there is any string already in the prefs, add the saveString to the existing key. Else, create a new key and save in that
                val existingEvents = analyticsPrefs.preferences.getString(key,null)
                if(existingEvents != null){
                    saveString = "$existingEvents@%#$saveString"
                }

                analyticsPrefs.putString(key,(saveString))
            }
        } else if (events.isNotEmpty()) {
            // batch size is smaller than batchSize and that's OK
            Logger.debug("EventIng","submitting smaller batch of size ${events.size}")
            for (i in events.indices) {
                batch[i] = events[i]
            }
        }

        // submit results
        EventIngestor.ingestEvents(objectFactory,batch)
    }

    /**
     * Both flags default to true. A null config returns false before either flag is read.
     */
    fun isEventIngestionEnabled(): Boolean {
        val intentSdkConfig = objectFactory.get(IntentSdkConfig::class.java)
        return intentSdkConfig != null &&
            intentSdkConfig.service.preferences.getBoolean("event_batching_enabled", true) &&
            intentSdkConfig.service.preferences.getBoolean("event_batching_event_ingestion_enabled", true)
    }

    /**
     * Counts events as separator occurrences plus one, so "a@%#b@%#c" gives 3. Null or blank input
     * gives 0. The result is true only when the count is above the configured limit, which
     * defaults to 100.
     */
    fun exceedsSizeLimit(bulkEventString: String?): Boolean {
        var localEventSizeLimit = objectFactory.get<IntentSdkConfig>(IntentSdkConfig::class.java).service.preferences.getLong("event_local_event_size_limit", 100)
        val eventCount = if (bulkEventString.isNullOrBlank()) {
            0
        } else {
            val matches = "@%#"
            var lastIndex = 0
            var count = 1
            while(lastIndex != -1){
                lastIndex = bulkEventString.indexOf(matches, lastIndex)
                if(lastIndex != -1){
                    count++
                    lastIndex += matches.length
                }
            }
            count
        }
        return eventCount > localEventSizeLimit
    }

    /**
     * Each of the four gateway values is copied into the event's eventData JSON only when
     * ObjectFactory holds a non-null value for that key.
     */
    fun addCommonFields(analyticsEvent: AnalyticsEvent) {
            //add gateway specific event fields
            val commonTransactionIdFromGateway = ObjectFactory.get("transactionId")
            if(commonTransactionIdFromGateway != null)
                BaseEvent.put(
                    analyticsEvent.get("eventData") as JSONObject,
                    analyticsEvent.objectFactory,
                    "transactionId", commonTransactionIdFromGateway
                )

            val commonMerchantOrderIdFromGateway = ObjectFactory.get("merchantOrderId")
            if(commonMerchantOrderIdFromGateway != null)
                BaseEvent.put(
                    analyticsEvent.get("eventData") as JSONObject,
                    analyticsEvent.objectFactory,
                    "merchantOrderId", commonMerchantOrderIdFromGateway
                )

            val commonMerchantUserIdFromGateway = ObjectFactory.get("merchantUserId")
            if(commonMerchantUserIdFromGateway != null)
                BaseEvent.put(
                    analyticsEvent.get("eventData") as JSONObject,
                    analyticsEvent.objectFactory,
                    "merchantUserId", commonMerchantUserIdFromGateway
                )

            val commonFlowIdFromGateway = ObjectFactory.get("flowId")
            if(commonFlowIdFromGateway != null)
                BaseEvent.put(
                    analyticsEvent.get("eventData") as JSONObject,
                    analyticsEvent.objectFactory,
                    "flowId", commonFlowIdFromGateway
                )

            // Dashes are removed from the session id, and a missing id becomes an empty string.
            // Each call takes the next value from the shared counter.
            val sessionId = ObjectFactory.sessionId?.replace("-", "") ?: ""
            analyticsEvent.setField("sessionId", sessionId)
            analyticsEvent.setField("sdkEventCounter", eventCounter.getAndIncrement())
        }

    override fun init(objectFactory: ObjectFactory, initializationBundle: ObjectFactory.InitializationBundle?) {
        this.objectFactory = objectFactory
    }

    override fun isCachingAllowed(): Boolean {
        return true
    }
}
