/*
 * Empties the stored analytics preferences when their event data grows too large. After a config
 * sync, whose own errors are swallowed, it reads the string under a fixed key and asks
 * EventBatchingManager whether it exceeds the size limit. If it does, the preferences are cleared
 * and one SDK_EVENTS_FLUSHED event is saved in their place. Every Exception is logged and
 * swallowed.
 */
package lorrelio

import logging.Logger
import app.prefs.AnalyticsPrefs

internal object EventSizeLimiter {

    suspend fun check() {
        UpiBridge.syncSdkConfig()
        try {
            val eventData = UpiBridge.getObjectFactory().get(AnalyticsPrefs::class.java)
                .getPreferences()
                .getString("1bca992e", null)

            if (eventData.isNullOrBlank()) {
                return
            }
            if (!UpiBridge.getObjectFactory().get(EventBatchingManager::class.java).exceedsSizeLimit(
                    eventData
                )
            ) {
                return
            }
            Logger.debug("PpeInternal", "flushing all events")
            // clear() drops every key in these preferences, not only the event entry, and commit()
            // finishes the write before the flush event is created.
            UpiBridge.getObjectFactory().get(AnalyticsPrefs::class.java).getPreferences()
                .edit()
                .clear()
                .commit()
            val eventName = "SDK_EVENTS_FLUSHED"
            try {
                val eventBatchingManager =
                    UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
                eventBatchingManager
                    .saveEvent(
                        eventBatchingManager.createEvent(eventName)
                    )
            } catch (exception: Exception) {
                Logger.w("EventDebug", "error in send event", exception)
            }
        } catch (exception: Exception) {
            Logger.error("PpeInternal", "failure while checking local event size limit", exception)
        }
    }
}
