package app.sdk

import logging.Logger
import lorrelio.EventBatchingManager
import lorrelio.UpiBridge

/** Records each SDK action, with its payload, as an analytics event named after the action. */
object SdkCore {

    fun dispatch(action: SdkAction, payload: Map<String, Any?>) {
        // Any failure is only logged, so recording an action never breaks the caller's flow.
        try {
            val eventBatchingManager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
            val event = eventBatchingManager.createEvent(action.name)
            payload.forEach { (key, value) -> event.put(key, value) }
            eventBatchingManager.saveEvent(event)
        } catch (e: Exception) {
            Logger.error("SdkCore", "error in recording action $action", e)
        }
    }
}
