/*
 * Builds the POST request that sends a batch of analytics events under primer-token auth, exposing
 * path, base URL, JSON body and headers through DataProvider. fetchAuthHeaders turns
 * HeaderClient's callback into a suspending call. toJsonBody re-serializes each event and wraps
 * them with SdkContext. getBaseUrl picks the host from the configured environment.
 */
package app.data

import app.model.EventsParams
import app.model.SdkContext
import logging.Logger
import pelravik.AuthMethod
import pelravik.ApiEndpoints
import pelravik.HeaderClient
import core.ObjectFactory
import lorrelio.UpiBridge
import app.model.AnalyticsEvent
import org.json.JSONArray
import org.json.JSONException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import com.valdano.intent.sdk.api.models.PhonePeEnvironment

class BatchEventRequest(
  val apiAuth: AuthMethod.PrimerTokenAuth,
  val events: Array<String>,
  val objectFactory: ObjectFactory
) : DataProvider {

  override suspend fun fetchAuthHeaders(): Map<String, String> {
    val headers: MutableMap<String, String> = mutableMapOf()
    headers["Authorization"] = apiAuth.primerToken

    // suspendCoroutine holds the caller until HeadersCallback resumes it with whatever headers
    // HeaderClient produced from the Authorization entry.
    return suspendCoroutine { continuation ->
      HeaderClient.addHeaders(
        objectFactory,
        headers,
        HeadersCallback(continuation)
      )
    }
  }

  override fun getPath(): String = "/client/v1/events/batch"

  override suspend fun toJsonBody(): String? {

    val eventsList =
      events.map {
        // Each input string is parsed into an AnalyticsEvent and turned back into a JSON object,
        // so the list keeps one entry per string, in input order.
        AnalyticsEvent.fromJson(objectFactory, it).toJsonObject()
      }
    val eventsString = eventsList.toString()
    val eventsParams: EventsParams = objectFactory.get(EventsParams::class.java)
    var jsonArray: JSONArray? = null
    try {
      // The list's text is parsed again into a JSONArray; on JSONException the raw text is logged
      // and jsonArray stays null, which is then stored under "events".
      jsonArray = JSONArray(eventsString)
    } catch (e: JSONException) {
      Logger.error(
        "ObjectFactory",
        String.format(
          "JSONException with msg = {%s} for the key {%s}",
          e.message,
          eventsString
        ), e
      )
    }

    eventsParams.put("events", jsonArray)
    eventsParams.put("sdkContext", objectFactory.get(SdkContext::class.java).toJsonObject())
    // Newlines are removed so the body goes out as a single line.
    return eventsParams.toJsonString()!!.replace("\n", "")
  }

  override fun getBaseUrl(objectFactory: ObjectFactory): String {
    val url = when (UpiBridge.getEnvironment(objectFactory)) {
      // Each of the three named non-release environments gets its own base URL; any other value
      // falls through to the RELEASE URL.
      PhonePeEnvironment.SANDBOX -> ApiEndpoints.getBaseUrl(PhonePeEnvironment.SANDBOX)
      PhonePeEnvironment.STAGE -> ApiEndpoints.getBaseUrl(PhonePeEnvironment.STAGE)
      PhonePeEnvironment.STAGE_SIMULATOR -> ApiEndpoints.getBaseUrl(PhonePeEnvironment.STAGE_SIMULATOR)
      else -> ApiEndpoints.getBaseUrl(PhonePeEnvironment.RELEASE)
    }
    // For a base URL B this returns "B/apis/pg-ingestion", and the caller appends getPath to it.
    return "$url/apis/pg-ingestion"
  }

  /**
   * Adapts the HeaderClient listener to the coroutine by resuming the stored continuation with the
   * headers it receives.
   */
  class HeadersCallback(val continuation: Continuation<Map<String, String>>) :
    HeaderClient.HeaderListener {
    override fun onHeadersAdded(addedHeaders: Map<String, String>) {
      continuation.resume(addedHeaders)
    }
  }
}
