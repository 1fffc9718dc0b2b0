/*
 * Saves an OTP resend outcome as a batched "EAZY_OTP_RESEND_RESULT" event carrying every entry of
 * the shared eventParams map.
 */
package events

import lorrelio.EventBatchingManager
import lorrelio.UpiBridge
import logging.Logger

/**
 * Class responsible for sending Resend OTP events to common batching manager.
 */
object OtpResendEventSender {

    /**
     * Never cleared, so entries persist between calls; each call replaces only "result".
     */
    val eventParams = hashMapOf<String, String>()

    fun sendResendResult(result: String) {
        eventParams.put("result", result)

        // Failures getting the manager or building or saving the event are logged and swallowed.
        try {
            val batchingManager = UpiBridge.getObjectFactory().get(EventBatchingManager::class.java)
            val event = batchingManager.createEvent("EAZY_OTP_RESEND_RESULT")
            for ((key, value) in eventParams) {
                event.put(key, value)
            }
            batchingManager.saveEvent(event)
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event", e)
        }
    }
}
