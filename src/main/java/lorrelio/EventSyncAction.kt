/*
 * Asks EventBatchingManager to sync stored events, logging and swallowing any Exception, including
 * an unset factory, so callers never see one.
 */
package lorrelio

import logging.Logger

internal object EventSyncAction {

    suspend fun sync() {
        try {
            Logger.debug("PpeInternal", "syncing events")
            UpiBridge.getObjectFactory().get(EventBatchingManager::class.java).syncEvents()
        } catch (exception: Exception) {
            Logger.error("PpeInternal", "failure in event api", exception)
        }
    }
}
