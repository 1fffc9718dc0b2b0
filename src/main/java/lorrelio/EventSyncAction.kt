package lorrelio

import jmjou.Logger

internal object EventSyncAction {

    suspend fun sync() {
        try {
            Logger.d("PpeInternal", "syncing events")
            // Errors, including a missing factory, are logged only, so a failed sync never reaches
            // the caller.
            UpiBridge.getObjectFactory().get(EventBatchingManager::class.java).syncEvents()
        } catch (exception: Exception) {
            Logger.e("PpeInternal", "failure in event api", exception)
        }
    }
}
